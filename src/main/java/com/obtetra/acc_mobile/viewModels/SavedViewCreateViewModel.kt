/*
 * Holds the saved view being built: a new one with a random UUID as its gid, an empty name, no
 * panels, and the current count of all saved views as its fourth argument.
 */
package com.obtetra.acc_mobile.viewModels

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.gid.GidSavedView
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView

import java.util.UUID

class SavedViewCreateViewModel(
    context: Application
) : AndroidViewModel(context) {
    var savedView : SavedView = SavedView(GidSavedView(UUID.randomUUID().toString()),
        "",
        arrayListOf<SVPanel>(),
        MainController.getInstance().allSavedViewCount)
}
