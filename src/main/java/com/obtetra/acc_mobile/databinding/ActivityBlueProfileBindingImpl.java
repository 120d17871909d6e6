/*
 * Maps the activity_blue_profile layout's views into the fields of ActivityBlueProfileBinding and
 * tracks pending work with a single dirty flag. sViewsWithIds gives each of 26 view ids a slot
 * from 1 to 26, with slot 0 for the root. mapBindings fills an array of 27 entries, and the
 * private constructor passes them to the parent constructor in the parent's parameter order. The
 * layout declares no variables or observed fields, so a rebind only clears the flag.
 */
package com.obtetra.acc_mobile.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;

public class ActivityBlueProfileBindingImpl extends ActivityBlueProfileBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;

        sViewsWithIds = new SparseIntArray();
        // Each slot number is an index into the bindings array read below, so changing a number
        // here requires the matching change in the private constructor.
        sViewsWithIds.put(R.id.toolbar_layout, 1);
        sViewsWithIds.put(R.id.space1, 2);
        sViewsWithIds.put(R.id.signin_info_cardview, 3);
        sViewsWithIds.put(R.id.signin_info_container, 4);
        sViewsWithIds.put(R.id.hello_user, 5);
        sViewsWithIds.put(R.id.user_email, 6);
        sViewsWithIds.put(R.id.lastSigned, 7);
        sViewsWithIds.put(R.id.detailedInformation, 8);
        sViewsWithIds.put(R.id.appVersion, 9);
        sViewsWithIds.put(R.id.bottomshadow1, 10);
        sViewsWithIds.put(R.id.help_links, 11);
        sViewsWithIds.put(R.id.help_links_container, 12);
        sViewsWithIds.put(R.id.organization_layout, 13);
        sViewsWithIds.put(R.id.org_title, 14);
        sViewsWithIds.put(R.id.org_name, 15);
        sViewsWithIds.put(R.id.icon_arrow, 16);
        sViewsWithIds.put(R.id.divider_line1, 17);
        sViewsWithIds.put(R.id.region_layout, 18);
        sViewsWithIds.put(R.id.region_title, 19);
        sViewsWithIds.put(R.id.region, 20);
        sViewsWithIds.put(R.id.bottomshadow2, 21);
        sViewsWithIds.put(R.id.sign_out_cardview, 22);
        sViewsWithIds.put(R.id.sign_out, 23);
        sViewsWithIds.put(R.id.bottomshadow3, 24);
        sViewsWithIds.put(R.id.loading_state, 25);
        sViewsWithIds.put(R.id.progressBar3, 26);
    }

    private long mDirtyFlags = -1L;

    public ActivityBlueProfileBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 27 is the root view plus the 26 views listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }

    private ActivityBlueProfileBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the parent's alphabetical parameter order rather than slot order.
        // For example, the first argument, appVersion, is bindings[9], which sViewsWithIds assigns
        // to R.id.appVersion. rootViewBlueProfile is bindings[0], the root view itself.
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[9]
                , (android.view.View) bindings[10]
                , (android.view.View) bindings[21]
                , (android.view.View) bindings[24]
                , (android.widget.TextView) bindings[8]
                , (android.view.View) bindings[17]
                , (android.widget.TextView) bindings[5]
                , (androidx.cardview.widget.CardView) bindings[11]
                , (android.widget.RelativeLayout) bindings[12]
                , (android.widget.ImageView) bindings[16]
                , (android.widget.TextView) bindings[7]
                , (android.widget.FrameLayout) bindings[25]
                , (android.widget.TextView) bindings[15]
                , (android.widget.TextView) bindings[14]
                , (android.widget.RelativeLayout) bindings[13]
                , (android.widget.ProgressBar) bindings[26]
                , (android.widget.TextView) bindings[20]
                , (android.widget.RelativeLayout) bindings[18]
                , (android.widget.TextView) bindings[19]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
                , (android.widget.TextView) bindings[23]
                , (androidx.cardview.widget.CardView) bindings[22]
                , (androidx.cardview.widget.CardView) bindings[3]
                , (android.widget.RelativeLayout) bindings[4]
                , (android.widget.Space) bindings[2]
                , (android.view.View) bindings[1]
                , (android.widget.TextView) bindings[6]
        );
        // The root's tag is cleared before setRootTag records this binding on the root.
        this.rootViewBlueProfile.setTag(null);
        setRootTag(root);
        // Marking everything dirty at the end of construction schedules the first binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Setting the single flag makes hasPendingBindings report true until executeBindings
            // resets it to 0.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any variable id is reported as set, though nothing is stored.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only the dirty flag is cleared, because there are no expressions to push into views.
            mDirtyFlags = 0;
        }
    }
}
