/*
 * Shows intercom call events as a single-column list backed by one IntercomListAdapter created in
 * onCreate. onCreateView inflates the layout, attaches that adapter, and adds an ItemTouchHelper
 * so that a left or right swipe passes the row's event to NotificationBannerManager. Other code
 * adds, removes or clears events through the three public methods, which act only once the view
 * exists.
 */
package com.obtetra.acc_mobile.commons.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.adapters.IntercomListAdapter
import com.obtetra.acc_mobile.commons.NotificationBannerManager
import com.obtetra.acc_mobile.data.events.notification.IntercomCallEvent

class IntercomCenter : Fragment() {
    private var recyclerView: RecyclerView? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    private var adapter: IntercomListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is built once per fragment instance and reattached to each newly inflated
        // RecyclerView, so the same adapter contents outlive a recreated view.
        adapter = IntercomListAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =  inflater.inflate(R.layout.fragment_intercom_center, container, false)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        mLayoutManager = GridLayoutManager(activity, 1)
        recyclerView?.layoutManager = mLayoutManager
        recyclerView?.adapter = adapter

        // Drag directions are 0 and swipe directions are left and right, so only horizontal swipes
        // reach onSwiped.
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The row is not taken out of the adapter here. The event at the swiped position
                // goes to NotificationBannerManager.removeIntercom instead, and that argument is
                // null if adapter is null.
                NotificationBannerManager.getInstance().removeIntercom(adapter?.getIntercomEvent(viewHolder.adapterPosition))
            }
        })

        touchHelper.attachToRecyclerView(recyclerView)

        return rootView
    }

    /**
     * The adapter is reached through the RecyclerView. Before onCreateView, or if the attached
     * adapter is not an IntercomListAdapter, this call and the two below do nothing.
     */
    fun addItem(intercomCallEvent: IntercomCallEvent, callback: IntercomListAdapter.Callback) {
        (recyclerView?.adapter as? IntercomListAdapter)?.add(intercomCallEvent, callback)
    }

    fun removeIntercom(intercomCallEvent: IntercomCallEvent) {
        (recyclerView?.adapter as? IntercomListAdapter)?.remove(intercomCallEvent)
    }

    fun clearIntercom() {
        (recyclerView?.adapter as? IntercomListAdapter)?.clear()
    }
}
