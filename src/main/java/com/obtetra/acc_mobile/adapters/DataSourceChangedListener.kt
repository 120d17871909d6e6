/*
 * Reacts to every change notification from the observable group list by handing the whole list
 * back to the adapter. Each callback looks up the adapter's weak activity reference and, if it is
 * still alive, runs the replacement on that activity's UI thread. Range positions and counts are
 * ignored, so a single-item insert costs as much as a full reset.
 */
package com.obtetra.acc_mobile.adapters

import androidx.databinding.ObservableList

import com.obtetra.acc_mobile.bindings.CameraParentDisplayable

class DataSourceChangedListener constructor(private val adapter: CameraSelectionListExpandableRecycleAdapter):
        ObservableList.OnListChangedCallback<ObservableList<CameraParentDisplayable>>() {
    override fun onChanged(sender: ObservableList<CameraParentDisplayable>?) {
        // Null once the adapter is released or the activity is collected, and then the change is
        // dropped.
        val activity = adapter.activity.get()

        if (activity != null) {
            // The second argument to setParentList is true, asking the library to keep each
            // group's expansion state across the reset; a null sender throws inside the posted
            // block.
            activity.runOnUiThread { adapter.setParentList(sender!!, true) }
        }

    }

    override fun onItemRangeChanged(sender: ObservableList<CameraParentDisplayable>?, positionStart: Int, itemCount: Int) {
        val activity =  adapter.activity.get()

        if (activity != null) {
            activity.runOnUiThread { adapter.setParentList(sender!!, true) }
        }

    }

    override fun onItemRangeInserted(sender: ObservableList<CameraParentDisplayable>?, positionStart: Int, itemCount: Int) {
        val activity =  adapter.activity.get()

        if (activity != null) {
            activity.runOnUiThread { adapter.setParentList(sender!!, true) }
        }

    }

    override fun onItemRangeMoved(sender: ObservableList<CameraParentDisplayable>?, fromPosition: Int, toPosition: Int, itemCount: Int) {
        val activity =  adapter.activity.get()

        if (activity != null) {
            activity.runOnUiThread { adapter.setParentList(sender!!, true) }
        }

    }

    override fun onItemRangeRemoved(sender: ObservableList<CameraParentDisplayable>?, positionStart: Int, itemCount: Int) {
        val activity =  adapter.activity.get()

        if (activity != null) {
            activity.runOnUiThread { adapter.setParentList(sender!!, true) }
        }
    }

}
