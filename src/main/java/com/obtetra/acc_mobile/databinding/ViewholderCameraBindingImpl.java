/*
 * Binds one camera card to its CameraDisplayable and CameraSelectionViewModel, keeping the views
 * in step with five observable fields. Setters and observable callbacks OR bits into mDirtyFlags
 * and request a rebind. executeBindings then snapshots and clears those bits, re-reads only the
 * inputs whose bits are set, re-registers listeners on the current observables, and updates the
 * affected views. Card taps go through mCallback1 to _internalCallbackOnClick, which passes the
 * current camera to the view model. Every access to mDirtyFlags happens under the instance lock.
 */
package com.obtetra.acc_mobile.databinding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.obtetra.acc_mobile.BR;
import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.bindings.CameraDisplayable;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.utils.BindingAdapterUtil;
import com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel;

import java.lang.ref.WeakReference;

public class ViewholderCameraBindingImpl extends ViewholderCameraBinding implements com.obtetra.acc_mobile.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the two containers without binding expressions are looked up by id, in slots 7 and
        // 8. mapBindings finds the other views, in slots 0 to 6, through their layout tags.
        sViewsWithIds.put(R.id.content_container, 7);
        sViewsWithIds.put(R.id.camera_item_imageview_thumbnail_container, 8);
    }
    /**
     * Created once in the constructor and reused on every rebind, so setOnClick always receives
     * the same listener instance.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    public ViewholderCameraBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ViewholderCameraBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 5 is the number of observable slots, matching the five cases that onFieldChange
        // handles.
        super(bindingComponent, root, 5
            , (androidx.cardview.widget.CardView) bindings[0]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (android.widget.TextView) bindings[1]
            );
        this.cameraItemCardView.setTag(null);
        this.cardCameraImageviewThumbnail.setTag(null);
        this.cardCameraTextviewDescription.setTag(null);
        this.cardCameraTextviewLocation.setTag(null);
        this.cardCameraTextviewSiteName.setTag(null);
        this.cardCameraTextviewTitle.setTag(null);
        this.selectedButton.setTag(null);
        setRootTag(root);
        // Source id 1 comes back to _internalCallbackOnClick, which does not use it because the
        // card has a single click handler.
        mCallback1 = new com.obtetra.acc_mobile.generated.callback.OnClickListener(this, 1);
        // Runs last so the first pass sees every view and mCallback1 already in place.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x80 is flag 7, and every section mask in executeBindings includes it, so the
                // next pass recomputes every view; overwriting rather than ORing loses nothing.
                mDirtyFlags = 0x80L;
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
        // Variable id 1 is camera and 3 is viewModel, the same ids the setters pass to
        // notifyPropertyChanged. Any other id returns false, so the caller knows the variable does
        // not belong to this layout.
        if (1 == variableId) {
            setCamera((CameraDisplayable) variable);
        }
        else if (3 == variableId) {
            setViewModel((CameraSelectionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCamera(@Nullable CameraDisplayable Camera) {
        // The field is written before the flag so the rebind reads the new camera. Bit 0x20
        // appears in every section mask, so a new camera refreshes its texts, thumbnail, badge and
        // card state.
        this.mCamera = Camera;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable CameraSelectionViewModel ViewModel) {
        // Bit 0x40 reruns the search-text and selection-enabled sections. The camera texts are
        // rewritten too, because each is passed the view model's search text.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration in executeBindings; an unknown slot
        // returns false and asks for no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeCameraSelectedOrder((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelIsSelectionEnabled((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeViewModelSearchText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeCameraSnapshot((androidx.databinding.ObservableField<java.lang.ref.WeakReference<android.graphics.Bitmap>>) object, fieldId);
            case 4 :
                return onChangeCameraSelected((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCameraSelectedOrder(androidx.databinding.ObservableField<java.lang.String> CameraSelectedOrder, int fieldId) {
        // Only a whole-object notification (BR._all), which ObservableField.set sends, marks the
        // selection order dirty; any other field id returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsSelectionEnabled(androidx.databinding.ObservableBoolean ViewModelIsSelectionEnabled, int fieldId) {
        // Bit 0x2 selects the 0xf2 card-state sections, which in turn decide whether
        // camera.selected is re-read when selection is off.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSearchText(androidx.databinding.ObservableField<java.lang.String> ViewModelSearchText, int fieldId) {
        // Bit 0x4 reruns only the text sections, since the search text feeds nothing else.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCameraSnapshot(androidx.databinding.ObservableField<java.lang.ref.WeakReference<android.graphics.Bitmap>> CameraSnapshot, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCameraSelected(androidx.databinding.ObservableBoolean CameraSelected, int fieldId) {
        // Bit 0x10 refreshes the badge background and, through the 0xf2 mask, the card's alpha and
        // clickability.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the flags under the lock means a change signalled during this pass
        // sets fresh bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CameraDisplayable camera = mCamera;
        CameraSelectionViewModel viewModel = mViewModel;
        // Each local is assigned only when its section runs, and each view update below uses the
        // same mask as the section feeding it, so a view is written only with values read in this
        // pass.
        Camera cameraCamera = null;
        String cameraCameraName = null;
        String cameraCameraModel = null;
        String cameraCameraLocation = null;
        String cameraSiteName = null;
        ObservableField<String> cameraSelectedOrder = null;
        String cameraSelectedOrderGet = null;
        ObservableField<WeakReference<Bitmap>> cameraSnapshot = null;
        WeakReference<Bitmap> cameraSnapshotGet = null;
        ObservableBoolean cameraSelected = null;
        boolean cameraSelectedGet = false;
        Drawable cameraSelectedViewBgButtonCheckedViewBgButtonUnchecked = null;
        ObservableBoolean viewModelIsSelectionEnabled = null;
        boolean viewModelIsSelectionEnabledGet = false;
        ObservableField<String> viewModelSearchText = null;
        String viewModelSearchTextGet = null;
        float cameraSelectedAlpha = 0f;
        float cardAlpha = 0f;
        boolean cardClickable = false;

        // 0xfd covers every input except isSelectionEnabled (0x2), which none of the camera reads
        // below need.
        if ((dirtyFlags & 0xfdL) != 0) {

            // The viewModel and searchText bits are in this mask because the text updates need the
            // camera strings alongside a new search text.
            if ((dirtyFlags & 0xe4L) != 0) {

                    if (camera != null) {
                        // read camera.camera
                        cameraCamera = camera.getCamera();
                        // read camera.siteName
                        cameraSiteName = camera.getSiteName();
                    }

                // A null camera, or a camera whose getCamera returns null, leaves all three
                // strings null.
                if (cameraCamera != null) {
                    // read camera.camera.name
                    cameraCameraName = cameraCamera.getName();
                    // read camera.camera.model
                    cameraCameraModel = cameraCamera.getModel();
                    // read camera.camera.location
                    cameraCameraLocation = cameraCamera.getLocation();
                }
            }
            if ((dirtyFlags & 0xa1L) != 0) {

                    if (camera != null) {
                        // read camera.selectedOrder
                        cameraSelectedOrder = camera.getSelectedOrder();
                    }
                // Registering under slot 0 moves the listener to the current selectedOrder field,
                // away from one held by a previous camera; a null field just unregisters.
                updateRegistration(0, cameraSelectedOrder);

                if (cameraSelectedOrder != null) {
                    // read camera.selectedOrder.get()
                    cameraSelectedOrderGet = cameraSelectedOrder.get();
                }
            }
            if ((dirtyFlags & 0xa8L) != 0) {

                    if (camera != null) {
                        // read camera.snapshot
                        cameraSnapshot = camera.getSnapshot();
                    }
                // Slot 3 tracks the snapshot field, so a bitmap set on it later reruns only this
                // section and the thumbnail update.
                updateRegistration(3, cameraSnapshot);

                if (cameraSnapshot != null) {
                    // read camera.snapshot.get()
                    cameraSnapshotGet = cameraSnapshot.get();
                }
            }
            if ((dirtyFlags & 0xb0L) != 0) {

                    if (camera != null) {
                        // read camera.selected
                        cameraSelected = camera.getSelected();
                    }
                // Slot 4 tracks camera.selected; a missing camera or field is read as false,
                // meaning unselected.
                updateRegistration(4, cameraSelected);

                    // read camera.selected.get()
                    cameraSelectedGet = (cameraSelected != null) ? (cameraSelected.get()) : false;
                if((dirtyFlags & 0x1000L) != 0) {
                    if(cameraSelectedGet) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }
                if((dirtyFlags & 0x4000L) != 0) {
                    if(cameraSelectedGet) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }
                if((dirtyFlags & 0xb0L) != 0) {
                    if(cameraSelectedGet) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }

                    // The badge background is fetched on each pass that touches selection:
                    // bg_button_checked when selected, bg_button_unchecked otherwise.
                    cameraSelectedViewBgButtonCheckedViewBgButtonUnchecked = cameraSelectedGet ? AppCompatResources.getDrawable(selectedButton.getContext(), R.drawable.bg_button_checked) : AppCompatResources.getDrawable(selectedButton.getContext(), R.drawable.bg_button_unchecked);
            }
        }

        if (((dirtyFlags & 0xf6L) != 0)) {

            if ((dirtyFlags & 0xf2L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isSelectionEnabled
                        viewModelIsSelectionEnabled = viewModel.isSelectionEnabled();
                    }
                updateRegistration(1, viewModelIsSelectionEnabled);

                    // read viewModel.isSelectionEnabled.get()
                    viewModelIsSelectionEnabledGet = (viewModelIsSelectionEnabled != null) ? (viewModelIsSelectionEnabled.get()) : false;
                // Each state sets two derived bits: enabled sets 0x2000 and 0x8000, disabled sets
                // 0x1000 and 0x4000, and the disabled bits decide whether the next section runs.
                // For example, dirtyFlags 0x2 with selection turned off becomes 0x5002.
                if((dirtyFlags & 0xf2L) != 0) {
                    if(viewModelIsSelectionEnabledGet) {
                            dirtyFlags |= 0x2000L;
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                            dirtyFlags |= 0x4000L;
                    }
                }
            }
            if ((dirtyFlags & 0xe4L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.searchText
                        viewModelSearchText = viewModel.getSearchText();
                    }
                // Slot 2 follows the view model's search text; a missing view model or field
                // yields a null search text for the text updates.
                updateRegistration(2, viewModelSearchText);

                    // read viewModel.searchText.get()
                    viewModelSearchTextGet = (viewModelSearchText != null) ? (viewModelSearchText.get()) : null;
            }
        }
        // selection disabled: the card's state depends on whether this camera is selected
        if (((dirtyFlags & 0x5000L) != 0)) {

                // camera.selected is read again because this section can run without the 0xb0 one:
                // turning selection off alone gives 0x5002, which skipped the earlier read.
                if (camera != null) {
                    // read camera.selected
                    cameraSelected = camera.getSelected();
                }
            updateRegistration(4, cameraSelected);

                // read camera.selected.get()
                cameraSelectedGet = (cameraSelected != null) ? (cameraSelected.get()) : false;
            if((dirtyFlags & 0x1000L) != 0) {
                if(cameraSelectedGet) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x4000L) != 0) {
                if(cameraSelectedGet) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0xb0L) != 0) {
                if(cameraSelectedGet) {
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }
            }
            // Example: with selection off, an unselected camera gives 0.5 and dims the card, while
            // a selected one gives 1.
            if ((dirtyFlags & 0x1000L) != 0) {

                    cameraSelectedAlpha = cameraSelectedGet ? 1f : 0.5f;
            }
        }

        if ((dirtyFlags & 0xf2L) != 0) {

                // With selection enabled every card is opaque and clickable; otherwise only a
                // selected card is. Example: enabled false and selected false gives alpha 0.5 and
                // no clicks.
                cardAlpha = viewModelIsSelectionEnabledGet ? 1f : cameraSelectedAlpha;
                cardClickable = viewModelIsSelectionEnabledGet ? true : cameraSelectedGet;
        }
        if ((dirtyFlags & 0xf2L) != 0) {

                // View.setAlpha needs API level 11, so the alpha is applied only at or above it.
                if(getBuildSdkInt() >= 11) {
                    this.cameraItemCardView.setAlpha(cardAlpha);
                }

                // The same listener is always installed; cardClickable decides whether the card is
                // made clickable.
                ViewBindingAdapter.setOnClick(this.cameraItemCardView, mCallback1, cardClickable);
        }
        if ((dirtyFlags & 0xa8L) != 0) {

            // The snapshot is passed as a WeakReference, which is null when the camera or its
            // field is missing.
            BindingAdapterUtil.setImageBitmap(this.cardCameraImageviewThumbnail, cameraSnapshotGet);
        }
        if ((dirtyFlags & 0xe4L) != 0) {

            // Each card text is passed with the current search text, which may be null; a change
            // to the camera, the view model or the search text rewrites all four.
            BindingAdapterUtil.setSpannableText(this.cardCameraTextviewDescription, cameraCameraModel, viewModelSearchTextGet);
            BindingAdapterUtil.setSpannableText(this.cardCameraTextviewLocation, cameraCameraLocation, viewModelSearchTextGet);
            BindingAdapterUtil.setSpannableText(this.cardCameraTextviewSiteName, cameraSiteName, viewModelSearchTextGet);
            BindingAdapterUtil.setSpannableText(this.cardCameraTextviewTitle, cameraCameraName, viewModelSearchTextGet);
        }
        if ((dirtyFlags & 0xb0L) != 0) {

            ViewBindingAdapter.setBackground(this.selectedButton, cameraSelectedViewBgButtonCheckedViewBgButtonUnchecked);
        }
        if ((dirtyFlags & 0xa1L) != 0) {

            // The badge text is the selection order string, which is null when the camera or its
            // field is missing.
            TextViewBindingAdapter.setText(this.selectedButton, cameraSelectedOrderGet);
        }
    }
    /**
     * Reads both fields at tap time, not bind time, so a card rebound to another camera reports
     * the current one.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel viewModel = mViewModel;
        com.obtetra.acc_mobile.bindings.CameraDisplayable camera = mCamera;
        boolean viewModelJavaLangObjectNull = false;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {

            // Nothing happens without a view model, but a null camera is still passed on.
            viewModel.onCameraTapped(camera);
        }
    }
    /**
     * Starts all-ones so hasPendingBindings is true before the constructor's invalidateAll narrows
     * it to 0x80. Apart from this initial value, bits above 0x80 appear only in executeBindings'
     * local copy.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): camera.selectedOrder
        flag 1 (0x2L): viewModel.isSelectionEnabled
        flag 2 (0x4L): viewModel.searchText
        flag 3 (0x8L): camera.snapshot
        flag 4 (0x10L): camera.selected
        flag 5 (0x20L): camera
        flag 6 (0x40L): viewModel
        flag 7 (0x80L): invalidate all
    flag mapping end*/
}
