/*
 * Holds developer settings as data-binding fields, each seeded once from the MainController
 * singleton, and writes user changes back to it through one shared callback registered in init.
 * The callback identifies the changed field by identity and copies its value into the matching
 * MainController property. The idle time is converted between seconds and milliseconds on the way
 * in and out. The push service selector is an int whose change also refreshes a derived URL
 * string.
 */
package com.obtetra.acc_mobile.viewModels

import android.app.Application

import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.databinding.ObservableLong
import androidx.lifecycle.AndroidViewModel

import com.obtetra.acc_mobile.commons.MainController

class DeveloperOptionsViewModel(
    context: Application
) : AndroidViewModel(context) {
    val alwaysShowDeveloperOptions: ObservableBoolean = ObservableBoolean(MainController.getInstance().alwaysShowDeveloperOptions)
    val showDebugOverlay: ObservableBoolean = ObservableBoolean(MainController.getInstance().isDebugOverlayEnable)
    val shouldDisableSiteReconnect: ObservableBoolean = ObservableBoolean(MainController.getInstance().shouldDisableSiteReconnect)
    val forceTurnIdleTimeEnabled: ObservableBoolean = ObservableBoolean(MainController.getInstance().forceTurnIdleTimeEnabled)
    /**
     * MainController keeps milliseconds while the field shows seconds, so 30000 becomes 30, and
     * integer division drops any remainder, so 1500 shows as 1.
     */
    val forceTurnIdleTime: ObservableLong = ObservableLong(MainController.getInstance().forceTurnIdleTime / 1000)
    val forceacsCookieToExpire: ObservableBoolean = ObservableBoolean(MainController.getInstance().forceACSCookieToExpireEnabled)
    val httpsEnabled: ObservableBoolean = ObservableBoolean(MainController.getInstance().isHttpsEnable)
    val pushServiceUrlInt: ObservableInt = ObservableInt(MainController.getInstance().pushServiceUrl)
    /**
     * Must stay below pushServiceUrlInt because its initialiser reads that field.
     */
    val pushServiceUrlString: ObservableField<String> = ObservableField<String>(getPushServiceUrlStringFromInt(pushServiceUrlInt.get()))

    private val propertyChangedCallback: PropertyChanged = PropertyChanged()

    init {
        alwaysShowDeveloperOptions.addOnPropertyChangedCallback(propertyChangedCallback)
        showDebugOverlay.addOnPropertyChangedCallback(propertyChangedCallback)
        shouldDisableSiteReconnect.addOnPropertyChangedCallback(propertyChangedCallback)
        forceTurnIdleTimeEnabled.addOnPropertyChangedCallback(propertyChangedCallback)
        forceTurnIdleTime.addOnPropertyChangedCallback(propertyChangedCallback)
        forceacsCookieToExpire.addOnPropertyChangedCallback(propertyChangedCallback)
        httpsEnabled.addOnPropertyChangedCallback(propertyChangedCallback)
        // pushServiceUrlString gets no callback because it only shows output derived from
        // pushServiceUrlInt, so setting it directly saves nothing.
        pushServiceUrlInt.addOnPropertyChangedCallback(propertyChangedCallback)
    }

    /**
     * Maps the stored selector to a push base URL: 1 and 2 choose the two alternative hosts, and
     * any other value, including 0 or a negative, falls back to the default host.
     */
    private fun getPushServiceUrlStringFromInt(value: Int) : String {
        when (value) {
            1 -> return "https://push-staging.example"
            2 -> return "https://push-int.example"
        }
        return "https://push.example"
    }

    inner class PropertyChanged : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            sender?.let {
                when (sender) {
                    showDebugOverlay -> MainController.getInstance().isDebugOverlayEnable = showDebugOverlay.get()
                    shouldDisableSiteReconnect -> MainController.getInstance().shouldDisableSiteReconnect = shouldDisableSiteReconnect.get()
                    forceTurnIdleTimeEnabled -> MainController.getInstance().forceTurnIdleTimeEnabled = forceTurnIdleTimeEnabled.get()
                    // Converts seconds back to milliseconds, so an entry of 30 stores 30000.
                    forceTurnIdleTime -> MainController.getInstance().forceTurnIdleTime = forceTurnIdleTime.get() * 1000
                    forceacsCookieToExpire -> MainController.getInstance().forceACSCookieToExpireEnabled = forceacsCookieToExpire.get()
                    httpsEnabled -> MainController.getInstance().isHttpsEnable = httpsEnabled.get()
                    alwaysShowDeveloperOptions -> MainController.getInstance().alwaysShowDeveloperOptions = alwaysShowDeveloperOptions.get()
                    // Refreshes the displayed URL before saving the selector, so the text always
                    // matches the chosen int.
                    pushServiceUrlInt -> {
                        pushServiceUrlString.set(getPushServiceUrlStringFromInt(pushServiceUrlInt.get()))
                        MainController.getInstance().pushServiceUrl = pushServiceUrlInt.get()
                    }
                }
            }
        }
    }
}
