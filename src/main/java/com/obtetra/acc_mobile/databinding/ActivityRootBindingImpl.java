/*
 * Binds the root activity layout, which declares no variables and observes nothing. The
 * constructor looks up nine views into a fixed array and passes them to the ActivityRootBinding
 * constructor. One dirty flag only tracks whether a binding pass is due: invalidateAll sets it and
 * schedules a rebind, executeBindings just clears it, and hasPendingBindings reports it.
 */
package com.obtetra.acc_mobile.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.NonSwipeableViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class ActivityRootBindingImpl extends ActivityRootBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views found by id go to array slots 3 to 8; slots 0 to 2 are the views that mapBindings
        // finds by their binding tags instead.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.no_gateway_id, 3);
        sViewsWithIds.put(R.id.tabs, 4);
        sViewsWithIds.put(R.id.viewpager, 5);
        sViewsWithIds.put(R.id.activity_root_relativelayout_drawer, 6);
        sViewsWithIds.put(R.id.activity_root_linearlayout_drawer_header_container, 7);
        sViewsWithIds.put(R.id.activity_root_listview_drawer_navigation, 8);
    }

    public ActivityRootBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array has 9 slots, one per bound view; the casts in the private constructor rely on
        // each slot holding the view type given there.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ActivityRootBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 matches onFieldChange, which never has a registered observable
        // to report.
        super(bindingComponent, root, 0
            , (DrawerLayout) bindings[0]
            , (AppBarLayout) bindings[2]
            , (FrameLayout) bindings[7]
            , (ListView) bindings[8]
            , (CoordinatorLayout) bindings[1]
            , (RelativeLayout) bindings[6]
            , (View) bindings[3]
            , (TabLayout) bindings[4]
            , (NonSwipeableViewPager) bindings[5]
            );
        // Clears the binding tags that mapBindings read to locate these three views.
        this.activityRootDrawerlayout.setTag(null);
        this.activityRootFramelayoutContainer.setTag(null);
        this.activityRootRelativelayoutContent.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Nothing is bound, so a pass only clears the flag, which turns hasPendingBindings false.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
