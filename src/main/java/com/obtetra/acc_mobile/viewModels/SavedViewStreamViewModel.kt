/*
 * Keeps the list of all saved views, loaded synchronously from MainController when the view model
 * is created, plus a cursor into it for paging.
 */
package com.obtetra.acc_mobile.viewModels

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView
import com.obtetra.acc_mobile.utils.LogUtils

class SavedViewStreamViewModel(
    context: Application
) : AndroidViewModel(context) {
    var savedViews: MutableList<SavedView> = MainController.getInstance().getAllSavedViewSync()
    /**
     * -1 means nothing is selected, so currentSavedView returns null.
     */
    var currentIndex = -1

    private val logger: LogUtils = LogUtils.getLogger(javaClass)

    val currentSavedView: SavedView? get() {
        // Returns null for an empty list or any index outside 0..size-1.
        return if (currentIndex >= 0 && !savedViews.isNullOrEmpty() && currentIndex <= savedViews.size-1) {
            savedViews[currentIndex]
        } else {
            null
        }
    }

    fun getPageSubTitle(): String {
        // Shows the index one-based, so index 0 of 4 views reads 1/4, and with no selection it
        // reads 0/N.
        return "${currentIndex + 1}/${savedViews.size}"
    }
}
