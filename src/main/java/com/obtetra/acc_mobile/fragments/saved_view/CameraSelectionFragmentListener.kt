package com.obtetra.acc_mobile.fragments.saved_view

import com.obtetra.acc_mobile.data.objects.SavedView.SavedView

/**
 * This interface is the communication between fragment and its activity
 */
interface CameraSelectionFragmentListener {
    fun onPageTitleChanged(title: String)

    val rightMenuItemTitle: String

    /**
     * Called with the saved view when the right menu item is tapped.
     */
    fun onRightMenuItemClicked(savedView:SavedView)
}
