/*
 * Connects DialogFragmentAddAcsServer's five public view fields to views inside an inflated
 * layout, and clears them again on unbind. The constructor looks up each id in source with
 * findRequiredViewAsType, which throws if a view is missing or has the wrong type. unbind works
 * once per binding, because it clears target on its first call.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtetra.acc_mobile.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class DialogFragmentAddAcsServer_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and held until unbind. A null value marks the binding as already
     * cleared.
     */
    private DialogFragmentAddAcsServer target;

    public DialogFragmentAddAcsServer_ViewBinding(DialogFragmentAddAcsServer target, View source) {
        this.target = target;

        target.serverNameFromUserContainer = Utils.findRequiredViewAsType(source,
                R.id.serverNameFromUserContainer,
                "field 'serverNameFromUserContainer'",
                TextInputLayout.class);
        target.serverNameFromUser = Utils.findRequiredViewAsType(source,
                R.id.serverNameFromUser,
                "field 'serverNameFromUser'",
                TextInputEditText.class);
        target.setButton = Utils.findRequiredViewAsType(source,
                R.id.setButton,
                "field 'setButton'",
                TextView.class);
        target.title = Utils.findRequiredViewAsType(source,
                R.id.title,
                "field 'title'",
                TextView.class);
        target.listView = Utils.findRequiredViewAsType(source,
                R.id.servernames,
                "field 'listView'",
                ListView.class);
    }

    @Override
    public void unbind() {
        DialogFragmentAddAcsServer target = this.target;
        // A second unbind call throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the fragment's references to the old view tree. They stay null
        // until a new binding assigns them.
        target.serverNameFromUserContainer = null;
        target.serverNameFromUser = null;
        target.setButton = null;
        target.title = null;
        target.listView = null;
    }
}
