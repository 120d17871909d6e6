/*
 * Exposes three network toggles as data-binding booleans, each seeded once from the MainController
 * singleton, and writes every change straight back to it. One shared callback is registered on all
 * three fields in init. When a field fires, the callback matches the sender and copies that
 * field's value into the matching MainController property. Later changes made to MainController
 * elsewhere are not pulled back into these fields.
 */
package com.obtetra.acc_mobile.viewModels

import android.app.Application

import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.lifecycle.AndroidViewModel

import com.obtetra.acc_mobile.commons.MainController

class AdvancedOptionsViewModel(
    context: Application
) : AndroidViewModel(context) {
    val disableIPv6 = ObservableBoolean(MainController.getInstance().disableIPv6)
    val disableUDP = ObservableBoolean(MainController.getInstance().disableUDP)
    val disableJPEGPoll = ObservableBoolean(MainController.getInstance().disableJPEGPoll)

    private val propertyChangedCallback: PropertyChangedAdvancedOptions = PropertyChangedAdvancedOptions()

    init {
        disableIPv6.addOnPropertyChangedCallback(propertyChangedCallback)
        disableUDP.addOnPropertyChangedCallback(propertyChangedCallback)
        disableJPEGPoll.addOnPropertyChangedCallback(propertyChangedCallback)
    }

    inner class PropertyChangedAdvancedOptions : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            sender?.let {
                // The sender is matched by object identity against the fields themselves, so
                // propertyId is never consulted.
                when (sender) {
                    disableIPv6 -> {
                        MainController.getInstance().disableIPv6 = disableIPv6.get()
                    }
                    disableUDP -> {
                        MainController.getInstance().disableUDP = disableUDP.get()
                    }
                    disableJPEGPoll -> {
                        MainController.getInstance().disableJPEGPoll = disableJPEGPoll.get()
                    }
                }
            }
        }
    }
}
