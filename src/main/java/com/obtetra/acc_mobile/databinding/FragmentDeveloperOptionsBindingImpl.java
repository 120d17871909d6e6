/*
 * Keeps the developer options screen and a DeveloperOptionsViewModel in step in both directions.
 * Six switches and the idle-time text field push user edits into the view model's observables
 * through inverse listeners. executeBindings reads those observables back into the same views, and
 * into a text view that shows the push service URL. All pending work lives in one bitmask guarded
 * by synchronized(this): each observed field sets its own bit, setViewModel sets bit 8 and
 * invalidateAll sets bit 9. executeBindings takes and clears the mask, then refreshes only the
 * views whose bits are set, and it attaches the listeners only on a pass that carries bit 9.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtetra.acc_mobile.R;

public class FragmentDeveloperOptionsBindingImpl extends FragmentDeveloperOptionsBinding  {

    /**
     * No included layouts, so mapBindings gets null here.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to slots 9 to 16 of the bindings array, for views that are kept as fields
        // but carry no binding expression. Slots 0 to 8 hold the root and the views the
        // expressions touch; mapBindings fills them and the constructor reads them by index.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.general, 9);
        sViewsWithIds.put(R.id.view3, 10);
        sViewsWithIds.put(R.id.fragment_settings_home_linearlayout_developer, 11);
        sViewsWithIds.put(R.id.fragment_settings_home_view_divider, 12);
        sViewsWithIds.put(R.id.developer_options_push_service_layout, 13);
        sViewsWithIds.put(R.id.fragment_settings_home_textview_push_service_info_title, 14);
        sViewsWithIds.put(R.id.fragment_settings_home_cardview_featureflag, 15);
        sViewsWithIds.put(R.id.textView3, 16);
    }
    /**
     * Slot 8 of the bindings array, the text view that shows pushServiceUrlString; the only bound
     * view without a public field.
     */
    @NonNull
    private final android.widget.TextView mboundView8;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener developerOptionsAlwaysShowDeveloperOptionsSwitchandroidCheckedAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Runs when the switch's checked state changes. It reads mViewModel at event time, so
            // a later setViewModel is picked up without re-attaching. If the view model or its
            // observable is null, the change is dropped and the switch keeps a value the model
            // never sees.
            boolean developerOptionsAlwaysShowDeveloperOptionsSwitchIsChecked = developerOptionsAlwaysShowDeveloperOptionsSwitch.isChecked();
            com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel viewModel = mViewModel;
            if (viewModel != null) {
                androidx.databinding.ObservableBoolean viewModelAlwaysShowDeveloperOptions = viewModel.getAlwaysShowDeveloperOptions();
                if (viewModelAlwaysShowDeveloperOptions != null) {
                    // Setting the observable fires its callback, which sets bit 0x80 through
                    // onFieldChange, so the next pass writes this same value back to the switch.
                    viewModelAlwaysShowDeveloperOptions.set(developerOptionsAlwaysShowDeveloperOptionsSwitchIsChecked);
                }
            }
        }
    };
    /**
     * Same pattern for the ACS cookie switch; writes to forceacsCookieToExpire, which sets bit 0x4
     * in turn.
     */
    private androidx.databinding.InverseBindingListener developerOptionsForceAcsCookieToExpireSwitchandroidCheckedAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            boolean developerOptionsForceAcsCookieToExpireSwitchIsChecked = developerOptionsForceAcsCookieToExpireSwitch.isChecked();
            com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel viewModel = mViewModel;
            if (viewModel != null) {
                androidx.databinding.ObservableBoolean viewModelForceacsCookieToExpire = viewModel.getForceacsCookieToExpire();
                if (viewModelForceacsCookieToExpire != null) {
                    viewModelForceacsCookieToExpire.set(developerOptionsForceAcsCookieToExpireSwitchIsChecked);
                }
            }
        }
    };
    /**
     * Same pattern for the idle-time switch; writes to forceTurnIdleTimeEnabled (bit 0x20), and
     * that bit also drives whether the idle-time field is enabled.
     */
    private androidx.databinding.InverseBindingListener developerOptionsForceTurnIdleTimeSwitchandroidCheckedAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            boolean developerOptionsForceTurnIdleTimeSwitchIsChecked = developerOptionsForceTurnIdleTimeSwitch.isChecked();
            com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel viewModel = mViewModel;
            if (viewModel != null) {
                androidx.databinding.ObservableBoolean viewModelForceTurnIdleTimeEnabled = viewModel.getForceTurnIdleTimeEnabled();
                if (viewModelForceTurnIdleTimeEnabled != null) {
                    viewModelForceTurnIdleTimeEnabled.set(developerOptionsForceTurnIdleTimeSwitchIsChecked);
                }
            }
        }
    };
    /**
     * Same pattern for the HTTP switch, whose state lands in the view model's httpsEnabled
     * observable (bit 0x10).
     */
    private androidx.databinding.InverseBindingListener developerOptionsHttpEnabledSwitchandroidCheckedAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            boolean developerOptionsHttpEnabledSwitchIsChecked = developerOptionsHttpEnabledSwitch.isChecked();
            com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel viewModel = mViewModel;
            if (viewModel != null) {
                androidx.databinding.ObservableBoolean viewModelHttpsEnabled = viewModel.getHttpsEnabled();
                if (viewModelHttpsEnabled != null) {
                    viewModelHttpsEnabled.set(developerOptionsHttpEnabledSwitchIsChecked);
                }
            }
        }
    };
    /**
     * Same pattern for the site-reconnect switch, writing shouldDisableSiteReconnect (bit 0x1).
     */
    private androidx.databinding.InverseBindingListener developerOptionsShouldDisableSiteReconnectSwitchandroidCheckedAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            boolean developerOptionsShouldDisableSiteReconnectSwitchIsChecked = developerOptionsShouldDisableSiteReconnectSwitch.isChecked();
            com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel viewModel = mViewModel;
            if (viewModel != null) {
                androidx.databinding.ObservableBoolean viewModelShouldDisableSiteReconnect = viewModel.getShouldDisableSiteReconnect();
                if (viewModelShouldDisableSiteReconnect != null) {
                    viewModelShouldDisableSiteReconnect.set(developerOptionsShouldDisableSiteReconnectSwitchIsChecked);
                }
            }
        }
    };
    /**
     * Same pattern for the debug overlay switch, writing showDebugOverlay (bit 0x8).
     */
    private androidx.databinding.InverseBindingListener developerOptionsShowDebugOverlaySwitchandroidCheckedAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            boolean developerOptionsShowDebugOverlaySwitchIsChecked = developerOptionsShowDebugOverlaySwitch.isChecked();
            com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel viewModel = mViewModel;
            if (viewModel != null) {
                androidx.databinding.ObservableBoolean viewModelShowDebugOverlay = viewModel.getShowDebugOverlay();
                if (viewModelShowDebugOverlay != null) {
                    viewModelShowDebugOverlay.set(developerOptionsShowDebugOverlaySwitchIsChecked);
                }
            }
        }
    };
    /**
     * Fires on edits to the idle-time field. It converts the text with Converter.stringToLong and
     * stores the result in forceTurnIdleTime.
     */
    private androidx.databinding.InverseBindingListener idleTimeEditTextandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Reads the field's current text as a String; the adapter's text watcher calls this
            // listener after the text changes.
            java.lang.String idleTimeEditTextandroidText = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(idleTimeEditText);
            com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel viewModel = mViewModel;
            if (viewModel != null) {
                androidx.databinding.ObservableLong viewModelForceTurnIdleTime = viewModel.getForceTurnIdleTime();
                if (viewModelForceTurnIdleTime != null) {
                    com.obtetra.acc_mobile.utils.Converter.stringToLong(idleTimeEditTextandroidText);
                    // Setting the ObservableLong sets bit 0x2. The next pass turns the stored
                    // value back into text through Converter.longToString and writes it into the
                    // same field. For example, typing 30 stores stringToLong("30") and then shows
                    // longToString of that value.
                    viewModelForceTurnIdleTime.set(com.obtetra.acc_mobile.utils.Converter.stringToLong(idleTimeEditTextandroidText));
                }
            }
        }
    };

    /**
     * mapBindings walks the inflated tree once and fills a 17-slot array: 9 slots from the binding
     * tags and 8 from sViewsWithIds.
     */
    public FragmentDeveloperOptionsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private FragmentDeveloperOptionsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 8 is the number of observable fields this binding can listen to, local ids 0 to 7,
        // matching the cases in onFieldChange. The views after it are passed by position, so
        // swapping two casts of the same type would still compile but would wire the wrong view.
        super(bindingComponent, root, 8
            , (androidx.appcompat.widget.SwitchCompat) bindings[1]
            , (androidx.appcompat.widget.SwitchCompat) bindings[6]
            , (androidx.appcompat.widget.SwitchCompat) bindings[4]
            , (androidx.appcompat.widget.SwitchCompat) bindings[7]
            , (android.widget.RelativeLayout) bindings[13]
            , (androidx.appcompat.widget.SwitchCompat) bindings[3]
            , (androidx.appcompat.widget.SwitchCompat) bindings[2]
            , (androidx.cardview.widget.CardView) bindings[15]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.TextView) bindings[14]
            , (android.view.View) bindings[12]
            , (androidx.cardview.widget.CardView) bindings[9]
            , (com.google.android.material.textfield.TextInputEditText) bindings[5]
            , (android.widget.TextView) bindings[16]
            , (com.google.android.material.textfield.TextInputLayout) bindings[10]
            , (android.widget.ScrollView) bindings[0]
            );
        // Clears the tags that marked these views for mapBindings, so the tag slot no longer holds
        // binding markers.
        this.developerOptionsAlwaysShowDeveloperOptionsSwitch.setTag(null);
        this.developerOptionsForceAcsCookieToExpireSwitch.setTag(null);
        this.developerOptionsForceTurnIdleTimeSwitch.setTag(null);
        this.developerOptionsHttpEnabledSwitch.setTag(null);
        this.developerOptionsShouldDisableSiteReconnectSwitch.setTag(null);
        this.developerOptionsShowDebugOverlaySwitch.setTag(null);
        this.idleTimeEditText.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.scrollView.setTag(null);
        // Stores this binding on the root view so that a later lookup from the root returns this
        // instance.
        setRootTag(root);
        // Sets bit 9 and schedules the first pass, which reads every property and attaches all
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment rather than OR is enough here. Every mask tested in
                // executeBindings includes 0x200, so this one bit makes every group run. For
                // example, 0x200 & 0x301 is non-zero.
                mDirtyFlags = 0x200L;
        }
        // Schedules executeBindings instead of running it now, so several changes made before the
        // next frame are merged into one pass.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the initial all-ones value, means executeBindings still has
            // work to do.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 3 is the same id setViewModel announces. Any other id returns false and the object is
        // ignored, while a non-view-model object under id 3 fails the cast.
        if (3 == variableId) {
            setViewModel((com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel viewModel) {
        // A null view model is accepted; the next pass then shows defaults of false, 0 and null
        // and unregisters every observable.
        this.mViewModel = viewModel;
        synchronized(this) {
            // Bit 8 is part of every group mask, so a new view model makes all eight properties be
            // read again from it.
            mDirtyFlags |= 0x100L;
        }
        // Lets anything observing this binding's own properties see that the viewModel variable
        // changed.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the index that executeBindings passed to updateRegistration for that
        // observable. The cast per case must match the type registered under that index.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelShouldDisableSiteReconnect((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeViewModelForceTurnIdleTime((androidx.databinding.ObservableLong) object, fieldId);
            case 2 :
                return onChangeViewModelForceacsCookieToExpire((androidx.databinding.ObservableBoolean) object, fieldId);
            case 3 :
                return onChangeViewModelShowDebugOverlay((androidx.databinding.ObservableBoolean) object, fieldId);
            case 4 :
                return onChangeViewModelHttpsEnabled((androidx.databinding.ObservableBoolean) object, fieldId);
            case 5 :
                return onChangeViewModelForceTurnIdleTimeEnabled((androidx.databinding.ObservableBoolean) object, fieldId);
            case 6 :
                return onChangeViewModelPushServiceUrlString((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 7 :
                return onChangeViewModelAlwaysShowDeveloperOptions((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        // Unknown ids report no change, so no rebind is requested.
        return false;
    }
    private boolean onChangeViewModelShouldDisableSiteReconnect(androidx.databinding.ObservableBoolean ViewModelShouldDisableSiteReconnect, int fieldId) {
        // The observable fields report fieldId 0 when their value is set; any other id is ignored.
        // Returning true asks the base class for a rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    // Marks the shouldDisableSiteReconnect group (mask 0x301) for the next pass.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelForceTurnIdleTime(androidx.databinding.ObservableLong ViewModelForceTurnIdleTime, int fieldId) {
        // Same rule; bit 0x2 marks both the idle-time text refresh and its conversion.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelForceacsCookieToExpire(androidx.databinding.ObservableBoolean ViewModelForceacsCookieToExpire, int fieldId) {
        // Same rule; bit 0x4 refreshes the ACS cookie switch.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelShowDebugOverlay(androidx.databinding.ObservableBoolean ViewModelShowDebugOverlay, int fieldId) {
        // Same rule; bit 0x8 refreshes the debug overlay switch.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelHttpsEnabled(androidx.databinding.ObservableBoolean ViewModelHttpsEnabled, int fieldId) {
        // Same rule; bit 0x10 refreshes the HTTP switch.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelForceTurnIdleTimeEnabled(androidx.databinding.ObservableBoolean ViewModelForceTurnIdleTimeEnabled, int fieldId) {
        // Same rule; bit 0x20 refreshes the idle-time switch and the field's enabled state.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPushServiceUrlString(androidx.databinding.ObservableField<java.lang.String> ViewModelPushServiceUrlString, int fieldId) {
        // Same rule; bit 0x40 refreshes the push service URL text.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelAlwaysShowDeveloperOptions(androidx.databinding.ObservableBoolean ViewModelAlwaysShowDeveloperOptions, int fieldId) {
        // Same rule; bit 0x80 refreshes the always-show switch.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The mask is copied and zeroed under the lock, so a change that arrives during this
            // pass sets fresh bits for the next one instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are what the views receive when the view model or one of its observables
        // is null.
        androidx.databinding.ObservableBoolean viewModelAlwaysShowDeveloperOptions = null;
        androidx.databinding.ObservableBoolean viewModelForceTurnIdleTimeEnabled = null;
        androidx.databinding.ObservableBoolean viewModelForceacsCookieToExpire = null;
        androidx.databinding.ObservableBoolean viewModelShowDebugOverlay = null;
        java.lang.String viewModelForceTurnIdleTimeLongToString = null;
        androidx.databinding.ObservableLong viewModelForceTurnIdleTime = null;
        boolean viewModelAlwaysShowDeveloperOptionsGet = false;
        java.lang.String viewModelPushServiceUrlStringGet = null;
        androidx.databinding.ObservableBoolean viewModelHttpsEnabled = null;
        com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel viewModel = mViewModel;
        boolean viewModelForceTurnIdleTimeEnabledGet = false;
        boolean viewModelForceacsCookieToExpireGet = false;
        androidx.databinding.ObservableBoolean viewModelShouldDisableSiteReconnect = null;
        boolean viewModelHttpsEnabledGet = false;
        boolean viewModelShowDebugOverlayGet = false;
        androidx.databinding.ObservableField<java.lang.String> viewModelPushServiceUrlString = null;
        long viewModelForceTurnIdleTimeGet = 0;
        boolean viewModelShouldDisableSiteReconnectGet = false;

        // 0x3ff covers all ten bits; with a zero mask nothing below runs.
        if ((dirtyFlags & 0x3ffL) != 0) {
            // Each group mask is the property's own bit plus 0x100 and 0x200. So a single
            // observable change re-reads one property, while a new view model or invalidateAll
            // re-reads all of them.
            if ((dirtyFlags & 0x301L) != 0) {
                if (viewModel != null) {
                    // read viewModel.shouldDisableSiteReconnect
                    viewModelShouldDisableSiteReconnect = viewModel.getShouldDisableSiteReconnect();
                }
                // Re-registers local id 0 on the current observable, dropping the listener on any
                // previous one. With null it only unregisters, so an old model's changes stop
                // arriving.
                updateRegistration(0, viewModelShouldDisableSiteReconnect);
                if (viewModelShouldDisableSiteReconnect != null) {
                    viewModelShouldDisableSiteReconnectGet = viewModelShouldDisableSiteReconnect.get();
                }
            }
            // The idle-time group also computes the display string, so its conversion runs only
            // when the value or the view model changes.
            if ((dirtyFlags & 0x302L) != 0) {
                if (viewModel != null) {
                    // read viewModel.forceTurnIdleTime
                    viewModelForceTurnIdleTime = viewModel.getForceTurnIdleTime();
                }
                updateRegistration(1, viewModelForceTurnIdleTime);
                if (viewModelForceTurnIdleTime != null) {
                    viewModelForceTurnIdleTimeGet = viewModelForceTurnIdleTime.get();
                }
                // read Converter.longToString( viewModel.forceTurnIdleTime.get() )
                viewModelForceTurnIdleTimeLongToString = com.obtetra.acc_mobile.utils.Converter.longToString(viewModelForceTurnIdleTimeGet);
            }
            // Reads forceacsCookieToExpire under local id 2.
            if ((dirtyFlags & 0x304L) != 0) {
                if (viewModel != null) {
                    // read viewModel.forceacsCookieToExpire
                    viewModelForceacsCookieToExpire = viewModel.getForceacsCookieToExpire();
                }
                updateRegistration(2, viewModelForceacsCookieToExpire);
                if (viewModelForceacsCookieToExpire != null) {
                    viewModelForceacsCookieToExpireGet = viewModelForceacsCookieToExpire.get();
                }
            }
            // Reads showDebugOverlay under local id 3.
            if ((dirtyFlags & 0x308L) != 0) {
                if (viewModel != null) {
                    // read viewModel.showDebugOverlay
                    viewModelShowDebugOverlay = viewModel.getShowDebugOverlay();
                }
                updateRegistration(3, viewModelShowDebugOverlay);
                if (viewModelShowDebugOverlay != null) {
                    viewModelShowDebugOverlayGet = viewModelShowDebugOverlay.get();
                }
            }
            // Reads httpsEnabled under local id 4.
            if ((dirtyFlags & 0x310L) != 0) {
                if (viewModel != null) {
                    // read viewModel.httpsEnabled
                    viewModelHttpsEnabled = viewModel.getHttpsEnabled();
                }
                updateRegistration(4, viewModelHttpsEnabled);
                if (viewModelHttpsEnabled != null) {
                    viewModelHttpsEnabledGet = viewModelHttpsEnabled.get();
                }
            }
            // Reads forceTurnIdleTimeEnabled under local id 5.
            if ((dirtyFlags & 0x320L) != 0) {
                if (viewModel != null) {
                    // read viewModel.forceTurnIdleTimeEnabled
                    viewModelForceTurnIdleTimeEnabled = viewModel.getForceTurnIdleTimeEnabled();
                }
                updateRegistration(5, viewModelForceTurnIdleTimeEnabled);
                if (viewModelForceTurnIdleTimeEnabled != null) {
                    viewModelForceTurnIdleTimeEnabledGet = viewModelForceTurnIdleTimeEnabled.get();
                }
            }
            // Reads pushServiceUrlString under local id 6. A null observable or a null value both
            // leave the string null.
            if ((dirtyFlags & 0x340L) != 0) {
                if (viewModel != null) {
                    // read viewModel.pushServiceUrlString
                    viewModelPushServiceUrlString = viewModel.getPushServiceUrlString();
                }
                updateRegistration(6, viewModelPushServiceUrlString);
                if (viewModelPushServiceUrlString != null) {
                    viewModelPushServiceUrlStringGet = viewModelPushServiceUrlString.get();
                }
            }
            // Reads alwaysShowDeveloperOptions under local id 7.
            if ((dirtyFlags & 0x380L) != 0) {
                if (viewModel != null) {
                    // read viewModel.alwaysShowDeveloperOptions
                    viewModelAlwaysShowDeveloperOptions = viewModel.getAlwaysShowDeveloperOptions();
                }
                updateRegistration(7, viewModelAlwaysShowDeveloperOptions);
                if (viewModelAlwaysShowDeveloperOptions != null) {
                    viewModelAlwaysShowDeveloperOptionsGet = viewModelAlwaysShowDeveloperOptions.get();
                }
            }
        }

        // From here the values read above are written to the views, each guarded by the same mask
        // as its read, so a view is never set from a value that was not read in this pass.
        if ((dirtyFlags & 0x380L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.developerOptionsAlwaysShowDeveloperOptionsSwitch, viewModelAlwaysShowDeveloperOptionsGet);
        }
        // Listeners are attached only on a bit 9 pass. setViewModel alone does not re-attach them;
        // they read mViewModel when they fire.
        if ((dirtyFlags & 0x200L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.developerOptionsAlwaysShowDeveloperOptionsSwitch, (android.widget.CompoundButton.OnCheckedChangeListener)null, developerOptionsAlwaysShowDeveloperOptionsSwitchandroidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.developerOptionsForceAcsCookieToExpireSwitch, (android.widget.CompoundButton.OnCheckedChangeListener)null, developerOptionsForceAcsCookieToExpireSwitchandroidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.developerOptionsForceTurnIdleTimeSwitch, (android.widget.CompoundButton.OnCheckedChangeListener)null, developerOptionsForceTurnIdleTimeSwitchandroidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.developerOptionsHttpEnabledSwitch, (android.widget.CompoundButton.OnCheckedChangeListener)null, developerOptionsHttpEnabledSwitchandroidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.developerOptionsShouldDisableSiteReconnectSwitch, (android.widget.CompoundButton.OnCheckedChangeListener)null, developerOptionsShouldDisableSiteReconnectSwitchandroidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.developerOptionsShowDebugOverlaySwitch, (android.widget.CompoundButton.OnCheckedChangeListener)null, developerOptionsShowDebugOverlaySwitchandroidCheckedAttrChanged);
            // Only the after-change hook is wired, to the inverse listener; the other text
            // callbacks are passed as null.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.idleTimeEditText, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, idleTimeEditTextandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x304L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.developerOptionsForceAcsCookieToExpireSwitch, viewModelForceacsCookieToExpireGet);
        }
        if ((dirtyFlags & 0x320L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.developerOptionsForceTurnIdleTimeSwitch, viewModelForceTurnIdleTimeEnabledGet);
            // The idle-time field is editable only while its switch's observable is true, and it
            // is disabled when that observable or the view model is null.
            this.idleTimeEditText.setEnabled(viewModelForceTurnIdleTimeEnabledGet);
        }
        if ((dirtyFlags & 0x310L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.developerOptionsHttpEnabledSwitch, viewModelHttpsEnabledGet);
        }
        if ((dirtyFlags & 0x301L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.developerOptionsShouldDisableSiteReconnectSwitch, viewModelShouldDisableSiteReconnectGet);
        }
        if ((dirtyFlags & 0x308L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.developerOptionsShowDebugOverlaySwitch, viewModelShowDebugOverlayGet);
        }
        if ((dirtyFlags & 0x302L) != 0) {
            // Writes the longToString result into the field; this is the return path of the text
            // listener above.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.idleTimeEditText, viewModelForceTurnIdleTimeLongToString);
        }
        if ((dirtyFlags & 0x340L) != 0) {
            // One-way only: no listener feeds edits of this text view back to
            // pushServiceUrlString.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView8, viewModelPushServiceUrlStringGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.shouldDisableSiteReconnect
        flag 1 (0x2L): viewModel.forceTurnIdleTime
        flag 2 (0x4L): viewModel.forceacsCookieToExpire
        flag 3 (0x8L): viewModel.showDebugOverlay
        flag 4 (0x10L): viewModel.httpsEnabled
        flag 5 (0x20L): viewModel.forceTurnIdleTimeEnabled
        flag 6 (0x40L): viewModel.pushServiceUrlString
        flag 7 (0x80L): viewModel.alwaysShowDeveloperOptions
        flag 8 (0x100L): viewModel
        flag 9 (0x200L): invalidateAll
    flag mapping end*/
}
