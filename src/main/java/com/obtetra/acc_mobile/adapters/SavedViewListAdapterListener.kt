/*
 * Callback the saved-view adapter uses to report which panel's camera was tapped.
 */
package com.obtetra.acc_mobile.adapters

import com.obtetra.acc_mobile.data.objects.Camera

interface SavedViewListAdapterListener {
    fun onCameraTapped(camera: Camera)
}
