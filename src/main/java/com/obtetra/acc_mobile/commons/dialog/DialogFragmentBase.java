/*
 * Shared base for the dialogs. It holds the positive, negative and dismiss listeners and an
 * optional title, which subclasses read and invoke; T is the type of the value a positive response
 * carries. It also provides input and button helpers and the dismiss handling that retained
 * dialogs need.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.graphics.Color;
import android.text.Editable;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.AsyncResponseDialog;

public class DialogFragmentBase<T> extends DialogFragment
{
    protected AsyncResponseDialog.PositiveListener<T> mPositiveListener;
    protected AsyncResponseDialog.NegativeListener mNegativeListener;
    protected AsyncResponseDialog.DismissListener mDismissListener;

    protected String mTitle;

    public AsyncResponseDialog.PositiveListener<T> getOnPositiveListener()
    {
        return mPositiveListener;
    }

    public void setOnPositiveListener(AsyncResponseDialog.PositiveListener<T> positiveListener)
    {
        mPositiveListener = positiveListener;
    }

    public void setOnNegativeListener(AsyncResponseDialog.NegativeListener negativeListener)
    {
        mNegativeListener = negativeListener;
    }

    public AsyncResponseDialog.DismissListener getOnDismissListener()
    {
        return mDismissListener;
    }

    public void setOnDismissListener(AsyncResponseDialog.DismissListener dismissListener)
    {
        mDismissListener = dismissListener;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    /**
     * Whitespace counts as empty: "  " gives false, " a " gives true, and a null editable gives
     * false.
     */
    protected boolean hasInput(Editable editable)
    {
        return editable != null && editable.toString().trim().length() > 0;
    }

    /**
     * A null button is ignored. An enabled button gets dark blue text and a disabled one dark
     * grey.
     */
    protected void setButtonEnabled(Button button, Boolean isEnabled)
    {
        if (button == null) return;

        button.setEnabled(isEnabled);
        if (isEnabled) {
            button.setTextColor(getResources().getColor(R.color.darker_blue));
        } else {
            button.setTextColor(Color.DKGRAY);
        }
    }

    @Override
    public void onDestroyView() {

        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when the fragment's view is destroyed during a configuration change, so the
        // dialog reappears afterwards.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
