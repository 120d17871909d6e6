/*
 * Connects a CameraSelectionViewModel to the search row. Its searchText, isCancelButtonVisible,
 * isSearching and isSearchingFocused observables drive the edit text, the button visibility, the
 * cursor and focus, and clicks on the cancel and filter buttons call back into the model. Each
 * observable sits in its own registration slot, and a change to one sets only its own dirty bit,
 * so executeBindings rewrites just the views that depend on it. Bits 0x1, 0x2, 0x4 and 0x8 belong
 * to the four observables, 0x10 to the view model, and 0x20 to invalidateAll.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtetra.acc_mobile.BR;
import com.obtetra.acc_mobile.R;

public class ViewholderSearchBindingImpl extends ViewholderSearchBinding implements com.obtetra.acc_mobile.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The icon is the only view with no binding expression, so it alone is found by id and
        // placed at index 4.
        sViewsWithIds.put(R.id.search_icon, 4);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;

    public ViewholderSearchBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ViewholderSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four local fields occupy slots 0 to 3, for searchText, isCancelButtonVisible,
        // isSearching and isSearchingFocused in that order. The same slot numbers are used by
        // updateRegistration and onFieldChange.
        super(bindingComponent, root, 4
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.EditText) bindings[1]
            , (android.widget.ImageButton) bindings[3]
            , (android.widget.ImageView) bindings[4]
            );
        this.cardSearchCancelButton.setTag(null);
        this.cardSearchEditText.setTag(null);
        this.cardSearchFilterButton.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.obtetra.acc_mobile.generated.callback.OnClickListener(this, 2);
        mCallback2 = new com.obtetra.acc_mobile.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is part of every mask and is the only bit that reattaches the click
                // listeners, so this value forces a complete pass.
                mDirtyFlags = 0x20L;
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
        // Only id 3, the view model, is accepted; any other id returns false.
        if (3 == variableId) {
            setViewModel((com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x10 appears in all four field masks but is not 0x20. A new model therefore
            // refreshes every value and registration but leaves the click listeners attached;
            // those listeners read mViewModel at click time anyway.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot that was passed to updateRegistration. A slot outside 0 to 3
        // returns false and marks nothing.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelSearchText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelIsCancelButtonVisible((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeViewModelIsSearching((androidx.databinding.ObservableBoolean) object, fieldId);
            case 3 :
                return onChangeViewModelIsSearchingFocused((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelSearchText(androidx.databinding.ObservableField<java.lang.String> ViewModelSearchText, int fieldId) {
        // Reacts only to whole-object notifications, which is what set() on an ObservableField or
        // ObservableBoolean sends. Returning true makes the base class request a rebind; any other
        // fieldId marks nothing.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsCancelButtonVisible(androidx.databinding.ObservableBoolean ViewModelIsCancelButtonVisible, int fieldId) {
        // Same rule as above, but marks 0x2, so only the two button visibilities are recomputed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsSearching(androidx.databinding.ObservableBoolean ViewModelIsSearching, int fieldId) {
        // Same rule, marking 0x4, so only the cursor visibility is recomputed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsSearchingFocused(androidx.databinding.ObservableBoolean ViewModelIsSearchingFocused, int fieldId) {
        // Same rule, marking 0x8, so only the focus binding runs again.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared under the lock, so a change arriving mid-pass sets a
            // fresh bit and triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelSearchText = null;
        androidx.databinding.ObservableBoolean viewModelIsCancelButtonVisible = null;
        androidx.databinding.ObservableBoolean viewModelIsSearching = null;
        androidx.databinding.ObservableBoolean viewModelIsSearchingFocused = null;
        boolean viewModelIsCancelButtonVisibleGet = false;
        com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel viewModel = mViewModel;
        int viewModelIsCancelButtonVisibleViewVISIBLEViewINVISIBLE2 = 0;
        androidx.databinding.ObservableField<java.lang.String> viewModelSearchText1 = null;
        boolean viewModelIsSearchingFocusedGet = false;
        int viewModelIsCancelButtonVisibleViewVISIBLEViewINVISIBLE = 0;
        boolean viewModelIsSearchingGet = false;

        // 0x3f covers every bit from 0x1 to 0x20. When none of them is set, no model value is read
        // at all.
        if ((dirtyFlags & 0x3fL) != 0) {


            // Runs for a searchText change (0x1), a new view model (0x10) or a full refresh
            // (0x20).
            if ((dirtyFlags & 0x31L) != 0) {

                if (viewModel != null) {
                    // read viewModel.searchText
                    viewModelSearchText1 = viewModel.getSearchText();
                }
                // Moves slot 0's listener onto the current observable, or drops it when the
                // observable is null. This stops an old model's field from triggering rebinds.
                updateRegistration(0, viewModelSearchText1);


                // A null model or field leaves the text null.
                if (viewModelSearchText1 != null) {
                    // read viewModel.searchText.get()
                    viewModelSearchText = viewModelSearchText1.get();
                }
            }
            if ((dirtyFlags & 0x32L) != 0) {

                if (viewModel != null) {
                    // read viewModel.isCancelButtonVisible
                    viewModelIsCancelButtonVisible = viewModel.isCancelButtonVisible();
                }
                // Slot 1 follows the model's current isCancelButtonVisible in the same way.
                updateRegistration(1, viewModelIsCancelButtonVisible);


                if (viewModelIsCancelButtonVisible != null) {
                    // read viewModel.isCancelButtonVisible.get()
                    viewModelIsCancelButtonVisibleGet = viewModelIsCancelButtonVisible.get();
                }
                if((dirtyFlags & 0x32L) != 0) {
                    if(viewModelIsCancelButtonVisibleGet) {
                            dirtyFlags |= 0x80L;
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x100L;
                    }
                }
                // read viewModel.isCancelButtonVisible.get() ? View.VISIBLE : View.INVISIBLE
                viewModelIsCancelButtonVisibleViewVISIBLEViewINVISIBLE = ((viewModelIsCancelButtonVisibleGet) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                // read viewModel.isCancelButtonVisible.get() ? View.INVISIBLE : View.VISIBLE
                viewModelIsCancelButtonVisibleViewVISIBLEViewINVISIBLE2 = ((viewModelIsCancelButtonVisibleGet) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
            }
            if ((dirtyFlags & 0x34L) != 0) {

                if (viewModel != null) {
                    // read viewModel.isSearching
                    viewModelIsSearching = viewModel.isSearching();
                }
                // Slot 2 tracks isSearching. A null model or field leaves viewModelIsSearchingGet
                // false.
                updateRegistration(2, viewModelIsSearching);


                if (viewModelIsSearching != null) {
                    // read viewModel.isSearching.get()
                    viewModelIsSearchingGet = viewModelIsSearching.get();
                }
            }
            if ((dirtyFlags & 0x38L) != 0) {

                if (viewModel != null) {
                    // read viewModel.isSearchingFocused
                    viewModelIsSearchingFocused = viewModel.isSearchingFocused();
                }
                // Slot 3 tracks isSearchingFocused, with false as the value when the model or
                // field is null.
                updateRegistration(3, viewModelIsSearchingFocused);


                if (viewModelIsSearchingFocused != null) {
                    // read viewModel.isSearchingFocused.get()
                    viewModelIsSearchingFocusedGet = viewModelIsSearchingFocused.get();
                }
            }
        }
        // Only a full refresh attaches the listeners; view-model or field changes skip this step.
        if ((dirtyFlags & 0x20L) != 0) {

            this.cardSearchCancelButton.setOnClickListener(mCallback2);
            this.cardSearchFilterButton.setOnClickListener(mCallback3);
        }
        if ((dirtyFlags & 0x32L) != 0) {

            this.cardSearchCancelButton.setVisibility(viewModelIsCancelButtonVisibleViewVISIBLEViewINVISIBLE);
            this.cardSearchFilterButton.setVisibility(viewModelIsCancelButtonVisibleViewVISIBLEViewINVISIBLE2);
        }
        if ((dirtyFlags & 0x31L) != 0) {

            // The adapter compares the value with the current text first, so an unchanged value
            // does not reset the field while the user types.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardSearchEditText, viewModelSearchText);
        }
        if ((dirtyFlags & 0x38L) != 0) {

            // Focus follows isSearchingFocused through the app's adapter. With a null model or
            // field, false is passed.
            com.obtetra.acc_mobile.utils.BindingAdapterUtil.setBindFocus(this.cardSearchEditText, viewModelIsSearchingFocusedGet);
        }
        if ((dirtyFlags & 0x34L) != 0) {

            // The cursor shows only while isSearching is true.
            this.cardSearchEditText.setCursorVisible(viewModelIsSearchingGet);
        }
    }
    /**
     * Called by the two OnClickListener instances, each with the source id it was built with.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModel
                com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                // A null view model turns the cancel click into a no-op.
                if (viewModelJavaLangObjectNull) {
                    viewModel.onCancelButtonClicked();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // viewModel
                com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                // Likewise, a null view model makes the filter click do nothing.
                if (viewModelJavaLangObjectNull) {
                    viewModel.onFilterButtonClicked();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
