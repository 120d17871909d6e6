/*
 * Fills the camera-parent row from a CameraParentDisplayable. The site name goes into the title,
 * and the hidden flag switches the card and its content container between GONE and VISIBLE.
 * setCameraParent records a dirty bit and asks for a rebind; executeBindings later takes the bits
 * and clears them under the object's lock, then writes the views only if a relevant bit is set.
 * The view model is stored but no view reads it. Fields inside the displayable are not observed,
 * so changes to them reach the screen only through another setCameraParent call or invalidateAll.
 */
package com.obtetra.acc_mobile.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;

public class ViewholderCameraParentBindingImpl extends ViewholderCameraParentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views without a binding expression are found by id and placed at these indices of the
        // bindings array. The remaining views are found through their layout tags.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.arrow, 3);
        sViewsWithIds.put(R.id.divider, 4);
    }

    public ViewholderCameraParentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 is the size of the bindings array, indices 0 to 4, which matches the casts in the
        // private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ViewholderCameraParentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because no observable is registered, which is why
        // onFieldChange simply returns false.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (androidx.cardview.widget.CardView) bindings[0]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.view.View) bindings[4]
            );
        // Clears the tags on the views that were located by tag, now that lookup is done.
        this.cameraGroupTitle.setTag(null);
        this.cardCameraCardview.setTag(null);
        this.contentContainer.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first pass fills the views even before any variable is
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-refresh bit. Together with setCameraParent's 0x1 it forms the
                // 0x5 mask that executeBindings tests.
                mDirtyFlags = 0x4L;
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
        // Id 2 routes to setCameraParent and id 3 to setViewModel. Any other id is reported back
        // as not set.
        if (2 == variableId) {
            setCameraParent((com.obtetra.acc_mobile.bindings.CameraParentDisplayable) variable);
        }
        else if (3 == variableId) {
            setViewModel((com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCameraParent(@Nullable com.obtetra.acc_mobile.bindings.CameraParentDisplayable CameraParent) {
        this.mCameraParent = CameraParent;
        synchronized(this) {
            // Bit 0x1 alone already satisfies the 0x5 mask, so the next pass rewrites the title
            // and both visibilities.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setViewModel(@Nullable com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel ViewModel) {
        // Only stores the reference. It sets no dirty bit and requests no rebind, because
        // executeBindings never reads the view model.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared under the lock. A setter that runs during this pass
            // therefore sets a fresh bit and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String CameraParentSiteName = null;
        com.obtetra.acc_mobile.bindings.CameraParentDisplayable cameraParent = mCameraParent;
        boolean cameraParentIsHidden = false;
        int cameraParentIsHiddenViewGONE = 0;

        if ((dirtyFlags & 0x5L) != 0) {



                // A null cameraParent leaves the title null and the hidden flag false, so the card
                // shows with empty text.
                if (cameraParent != null) {
                    // read cameraParent.siteName
                    CameraParentSiteName = cameraParent.getSiteName();
                    // read cameraParent.isHidden
                    cameraParentIsHidden = cameraParent.isHidden();
                }
            if((dirtyFlags & 0x5L) != 0) {
                if(cameraParentIsHidden) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            // read cameraParent.isHidden ? View.GONE : View.VISIBLE
            cameraParentIsHiddenViewGONE = ((cameraParentIsHidden) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cameraGroupTitle, CameraParentSiteName);
            this.cardCameraCardview.setVisibility(cameraParentIsHiddenViewGONE);
            this.contentContainer.setVisibility(cameraParentIsHiddenViewGONE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
