/*
 * Maps the activity_base layout's views into the fields of ActivityBaseBinding and tracks pending
 * work with one dirty flag. Construction calls mapBindings with three slots: the root at 0,
 * content_container at 1 and alert_banner at 2. It then resets the root's tag, stores this binding
 * on the root and marks everything dirty, which requests a rebind. The layout declares no
 * variables or observed fields, so executeBindings only clears the flag.
 */
package com.obtetra.acc_mobile.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;

public class ActivityBaseBindingImpl extends ActivityBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;

        sViewsWithIds = new SparseIntArray();
        // Slot numbers here must match the bindings indexes read in the private constructor.
        sViewsWithIds.put(R.id.content_container, 1);
        sViewsWithIds.put(R.id.alert_banner, 2);
    }

    private long mDirtyFlags = -1L;

    public ActivityBaseBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 3 covers the root view plus the two views listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ActivityBaseBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.obtetra.acc_mobile.commons.AlarmBanner) bindings[2]
                , (android.widget.FrameLayout) bindings[1]
                , (android.widget.FrameLayout) bindings[0]
        );
        // The root's tag is cleared before setRootTag records this binding on the root.
        this.rootView.setTag(null);
        setRootTag(root);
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
