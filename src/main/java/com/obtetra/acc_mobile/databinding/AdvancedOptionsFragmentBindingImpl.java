/*
 * Keeps three switches and the three ObservableBoolean fields of AdvancedOptionsViewModel in step
 * in both directions. Five dirty bits in mDirtyFlags record what changed: 0x1, 0x2 and 0x4 come
 * from the observables through onFieldChange, 0x8 from setViewModel and 0x10 from invalidateAll.
 * executeBindings takes and clears the bits, re-reads and re-registers only the affected
 * observables, and writes their values into the switches. Three inverse listeners, attached on a
 * full refresh, copy each switch's checked state back into its observable, and that change marks a
 * bit for the next pass.
 */
package com.obtetra.acc_mobile.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;

import com.obtetra.acc_mobile.viewModels.AdvancedOptionsViewModel;

public class AdvancedOptionsFragmentBindingImpl extends AdvancedOptionsFragmentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Both are null because all four views are found by their binding tags, not by id.
        sViewsWithIds = null;
    }

    public AdvancedOptionsFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private AdvancedOptionsFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local fields, one per observable; slots 0, 1 and 2 in updateRegistration match the
        // cases of onFieldChange. The array holds the card at 0, the IPv6 switch at 1, the UDP
        // switch at 2 and the IP switch at 3.
        super(bindingComponent, root, 3
            , (SwitchCompat) bindings[3]
            , (SwitchCompat) bindings[1]
            , (SwitchCompat) bindings[2]
            , (CardView) bindings[0]
            );
        this.advancedOptionsDisableIpSwitch.setTag(null);
        this.advancedOptionsDisableIpv6Switch.setTag(null);
        this.advancedOptionsDisableUdpSwitch.setTag(null);
        this.general.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs 0x10, which lies inside every mask tested in
                // executeBindings, so all reads, listener setup and switch updates run on the next
                // pass.
                mDirtyFlags = 0x10L;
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
        // 3 is the view model's property id, the same one notifyPropertyChanged uses below; any
        // other id is reported as not set.
        if (3 == variableId) {
            setViewModel((AdvancedOptionsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable AdvancedOptionsViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x8 is inside the masks 0x19, 0x1a and 0x1c, so all three observables are re-read
            // from the new model, but it is not 0x10, so the inverse listeners are not attached
            // again.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration, so it tells which observable
        // changed.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelDisableIPv6((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeViewModelDisableJPEGPoll((ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeViewModelDisableUDP((ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelDisableIPv6(ObservableBoolean ViewModelDisableIPv6, int fieldId) {
        // fieldId 0 is the id sent when the whole observable changes, which is how
        // ObservableBoolean.set reports a new value; other ids are ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelDisableJPEGPoll(ObservableBoolean ViewModelDisableJPEGPoll, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelDisableUDP(ObservableBoolean ViewModelDisableUDP, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the bits under the lock, so a change arriving during this pass sets
        // fresh bits and schedules another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelDisableJPEGPollGet = false;
        boolean viewModelDisableIPv6Get = false;
        boolean viewModelDisableUDPGet = false;
        AdvancedOptionsViewModel viewModel = mViewModel;
        ObservableBoolean viewModelDisableIPv6 = null;
        ObservableBoolean viewModelDisableUDP = null;
        ObservableBoolean viewModelDisableJPEGPoll = null;

        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x19 is 0x1 | 0x8 | 0x10: the IPv6 observable changed, the model was replaced, or
            // everything is invalid. For example, if only disableUDP fired, dirtyFlags is 0x4, so
            // 0x4 & 0x19 and 0x4 & 0x1a are 0 while 0x4 & 0x1c is 4, and only the UDP block and
            // the UDP switch update run.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.disableIPv6
                        viewModelDisableIPv6 = viewModel.getDisableIPv6();
                    }
                    // Moves the slot-0 listener onto the current observable, dropping it from the
                    // one a replaced model held; with a null model it just unregisters.
                    updateRegistration(0, viewModelDisableIPv6);


                    // With a null model or observable the default false stays, so the switch is
                    // shown unchecked.
                    if (viewModelDisableIPv6 != null) {
                        // read viewModel.disableIPv6.get()
                        viewModelDisableIPv6Get = viewModelDisableIPv6.get();
                    }
            }
            // 0x1a is 0x2 | 0x8 | 0x10, the same rule for disableJPEGPoll.
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.disableJPEGPoll
                        viewModelDisableJPEGPoll = viewModel.getDisableJPEGPoll();
                    }
                    updateRegistration(1, viewModelDisableJPEGPoll);


                    if (viewModelDisableJPEGPoll != null) {
                        // read viewModel.disableJPEGPoll.get()
                        viewModelDisableJPEGPollGet = viewModelDisableJPEGPoll.get();
                    }
            }
            // 0x1c is 0x4 | 0x8 | 0x10, for disableUDP.
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.disableUDP
                        viewModelDisableUDP = viewModel.getDisableUDP();
                    }
                    updateRegistration(2, viewModelDisableUDP);


                    if (viewModelDisableUDP != null) {
                        // read viewModel.disableUDP.get()
                        viewModelDisableUDPGet = viewModelDisableUDP.get();
                    }
            }
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            // The switch in advancedOptionsDisableIpSwitch shows disableJPEGPoll.
            CompoundButtonBindingAdapter.setChecked(this.advancedOptionsDisableIpSwitch, viewModelDisableJPEGPollGet);
        }
        // Only a full refresh attaches the inverse listeners; the null argument means no plain
        // OnCheckedChangeListener is set alongside them.
        if ((dirtyFlags & 0x10L) != 0) {

            CompoundButtonBindingAdapter.setListeners(this.advancedOptionsDisableIpSwitch, (CompoundButton.OnCheckedChangeListener)null, advancedOptionsDisableIpSwitchandroidCheckedAttrChanged);
            CompoundButtonBindingAdapter.setListeners(this.advancedOptionsDisableIpv6Switch, (CompoundButton.OnCheckedChangeListener)null, advancedOptionsDisableIpv6SwitchandroidCheckedAttrChanged);
            CompoundButtonBindingAdapter.setListeners(this.advancedOptionsDisableUdpSwitch, (CompoundButton.OnCheckedChangeListener)null, advancedOptionsDisableUdpSwitchandroidCheckedAttrChanged);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            CompoundButtonBindingAdapter.setChecked(this.advancedOptionsDisableIpv6Switch, viewModelDisableIPv6Get);
        }
        if ((dirtyFlags & 0x1cL) != 0) {

            CompoundButtonBindingAdapter.setChecked(this.advancedOptionsDisableUdpSwitch, viewModelDisableUDPGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.disableIPv6
        flag 1 (0x2L): viewModel.disableJPEGPoll
        flag 2 (0x4L): viewModel.disableUDP
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): null
    flag mapping end*/
    private InverseBindingListener advancedOptionsDisableIpSwitchandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean localIsChecked = advancedOptionsDisableIpSwitch.isChecked();
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.disableJPEGPoll
            ObservableBoolean viewModelDisableJPEGPoll = null;
            // viewModel
            AdvancedOptionsViewModel viewModel = mViewModel;
            // viewModel.disableJPEGPoll != null
            boolean viewModelDisableJPEGPollJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelDisableJPEGPoll = viewModel.getDisableJPEGPoll();

                viewModelDisableJPEGPollJavaLangObjectNull = (viewModelDisableJPEGPoll) != (null);
                if (viewModelDisableJPEGPollJavaLangObjectNull) {




                    // ObservableBoolean.set notifies only when the value differs; that
                    // notification sets 0x2, and the next pass's setChecked finds the switch
                    // already holding the value, so the round trip ends there.
                    viewModelDisableJPEGPoll.set(((boolean) (localIsChecked)));
                }
            }
        }
    };
    /**
     * Same as the IP switch listener, for the IPv6 switch and disableIPv6.
     */
    private InverseBindingListener advancedOptionsDisableIpv6SwitchandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean localIsChecked = advancedOptionsDisableIpv6Switch.isChecked();
            // viewModel.disableIPv6 != null
            boolean viewModelDisableIPv6JavaLangObjectNull = false;
            // viewModel.disableIPv6
            ObservableBoolean viewModelDisableIPv6 = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            AdvancedOptionsViewModel viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelDisableIPv6 = viewModel.getDisableIPv6();

                viewModelDisableIPv6JavaLangObjectNull = (viewModelDisableIPv6) != (null);
                if (viewModelDisableIPv6JavaLangObjectNull) {




                    viewModelDisableIPv6.set(((boolean) (localIsChecked)));
                }
            }
        }
    };
    /**
     * Same again, for the UDP switch and disableUDP.
     */
    private InverseBindingListener advancedOptionsDisableUdpSwitchandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean localIsChecked = advancedOptionsDisableUdpSwitch.isChecked();
            // viewModel.disableUDP
            ObservableBoolean viewModelDisableUDP = null;
            // viewModel
            AdvancedOptionsViewModel viewModel = mViewModel;
            // viewModel.disableUDP != null
            boolean viewModelDisableUDPJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelDisableUDP = viewModel.getDisableUDP();

                viewModelDisableUDPJavaLangObjectNull = (viewModelDisableUDP) != (null);
                if (viewModelDisableUDPJavaLangObjectNull) {




                    viewModelDisableUDP.set(((boolean) (localIsChecked)));
                }
            }
        }
    };
}
