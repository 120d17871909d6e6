/*
 * Groups CameraDisplayable children under one site as a parent row for the expandable recycler
 * view library, carrying hidden and expanded flags alongside the list.
 */
package com.obtetra.acc_mobile.bindings

import com.bignerdranch.expandablerecyclerview.model.Parent

class CameraParentDisplayable(val siteName : String, val siteId : String) :  Parent<CameraDisplayable> {

    override fun getChildList(): MutableList<CameraDisplayable> {
        return cameraList
    }

    /**
     * The copy keeps both flags but shares the same cameraList instance, so changes to the
     * children show in both parents.
     */
    fun clone() : CameraParentDisplayable {
        return CameraParentDisplayable(siteName, siteId).also {
            it.isHidden = this.isHidden
            it.isExpanded = this.isExpanded
            it.cameraList = this.cameraList
        }
    }
    /**
     * Reports the current isExpanded value, so the adapter's starting state follows whatever was
     * last set.
     */
    override fun isInitiallyExpanded(): Boolean {
        return isExpanded
    }

    fun setIsInitiallyExpanded(isInitiallyExpanded: Boolean) {
        isExpanded = isInitiallyExpanded
    }

    var cameraList : MutableList<CameraDisplayable> = mutableListOf()
    var isHidden: Boolean = false
    var isExpanded : Boolean = true
        set(value) {
            field = value
        }
}
