package com.obtetra.acc_mobile.fragments.saved_view

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.activities.SavedViewCreateActivity
import com.obtetra.acc_mobile.adapters.SVItemMoveCallback
import com.obtetra.acc_mobile.adapters.SVPreviewViewHolder
import com.obtetra.acc_mobile.adapters.SavedViewListAdapter
import com.obtetra.acc_mobile.adapters.SavedViewListAdapter.SavedViewType
import com.obtetra.acc_mobile.commons.AsyncResponseDialog
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentSaveSavedView
import com.obtetra.acc_mobile.data.objects.SavedView.SVLayout.Orientation
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel
import com.obtetra.acc_mobile.utils.SavedViewUtil
import com.obtetra.acc_mobile.viewModels.SavedViewCreateViewModel

import java.util.Collections

/**
 * Fragment for creating a Saved View.
 * Use cases for this screen include the drag and drop functionality to reorder panels.
 */
class SavedViewCreateFragment: Fragment(), SVItemMoveCallback.ItemMoveHelperListener {
    private lateinit var viewModel: SavedViewCreateViewModel
    private lateinit var orientation: Orientation
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter holds this exact list, so it is only changed in place (clear, addAll, swap) and
     * never reassigned.
     */
    private var sortedPanels = ArrayList<SVPanel>()
    var dialogCreateView: DialogFragmentSaveSavedView? = null

    companion object {
        fun newInstance(): SavedViewCreateFragment {
            return SavedViewCreateFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps sortedPanels across configuration changes, which is why
        // onCreateView clears it before refilling.
        retainInstance = true
        setHasOptionsMenu(true)
        // Scoped to the activity, so the activity and this fragment share the same savedView.
        viewModel = ViewModelProviders.of(activity!!).get(SavedViewCreateViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_savedview, container, false)

        // determine orientation
        orientation = if ((activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT)) Orientation.PORTRAIT else Orientation.LANDSCAPE
        // populate previews panels
        sortedPanels.clear()
        // The list is a new copy, but the SVPanel objects are shared, so id swaps in onColumnMoved
        // also change the panels in viewModel.savedView.
        sortedPanels.addAll(viewModel.savedView.panels)

        recyclerView = view.findViewById(R.id.recycler_view)

        // Assumes a non-null container; a null one throws here.
        recyclerView.layoutManager = SavedViewUtil.generateGridLayoutManager(container!!.context,
            sortedPanels, orientation)
        recyclerView.adapter = SavedViewListAdapter(sortedPanels, SavedViewType.PREVIEW, orientation)

        // Allow position swapping via drag and drop on adapter
        val callback = SVItemMoveCallback(this)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)

        configureUI()

        return view
    }

    override fun onStop() {
        super.onStop()
        // The save dialog is dismissed when the screen stops, so it never stays open after the
        // user leaves.
        dialogCreateView?.dismiss()
    }

    //region Menu Actions
    /**
     * Update the action bar with the save action
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(
            Menu.NONE, R.id.menu_create_saved_view_save, Menu.NONE, getString(R.string.savedview_create_navigate_button_save))
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Callback for action bar save button click handler
     * Save the Saved View.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.menu_create_saved_view_save -> {
                // A new dialog is built on each tap and replaces the previous reference.
                dialogCreateView = DialogFactory.getDialogFragmentSaveSavedView()
                dialogCreateView?.setOnPositiveListener(object: AsyncResponseDialog.PositiveListener<String> {
                    override fun onPositiveResponse(response: String) {
                        // The name must be set before the view is added, then the screen closes.
                        viewModel.savedView.name = response
                        MainController.getInstance().addSavedView(viewModel.savedView)
                        activity?.finish()
                    }
                })
                dialogCreateView?.show(childFragmentManager, "SAVE_SAVEDVIEW_DIALOG_TAG")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    //endregion

    /**
     * Callback from the ItemMoveHelperListener
     * This is called upon drag and drop event to swap two items and update the positions.
     *
     * @param fromPosition Initial position.
     * @param toPosition Position to move item to.
     */
    override fun onColumnMoved(fromPosition: Int, toPosition: Int) {
        // update position
        if (fromPosition < toPosition) // The user is sliding the view to the right so increase all positions
        {
            // The item bubbles right one slot at a time. Ids are swapped back so each slot keeps
            // its id. For panels A,B,C with ids 0,1,2, moving 0 to 2 gives B,C,A with ids 0,1,2.
            var i = fromPosition
            while (i < toPosition) {
                val id1 = sortedPanels[i].id
                sortedPanels[i].id = sortedPanels[i + 1].id
                sortedPanels[i + 1].id = id1

                Collections.swap(sortedPanels, i, i + 1)
                i++
            }
        } else if (fromPosition >= toPosition + 1) // The user is sliding the item to the left so decrease all positions
        {
            // The item bubbles left, swapping i with i-1 and stopping after the swap into
            // toPosition. For example, 2 to 0 swaps (2,1) and then (1,0).
            var i = fromPosition
            while (true) {
                val id1 = sortedPanels[i].id
                sortedPanels[i].id = sortedPanels[i - 1].id
                sortedPanels[i - 1].id = id1

                Collections.swap(sortedPanels, i, i - 1)
                if (i == toPosition + 1)
                    break
                i--
            }
        }
        // update ui
        recyclerView.adapter?.notifyItemMoved(fromPosition, toPosition)
    }


    /**
     * Callback from the ItemMoveHelperListener
     * This is called when the projection is selected to be moved
     */
    override fun onColumnSelected(viewHolder: ViewHolder?) {
        // Throws if the holder is null or of another type.
        val item =  viewHolder as SVPreviewViewHolder

        // let user know it is being moved
        item.selected_state.visibility = View.VISIBLE
    }

    /**
     * Callback from the ItemMoveHelperListener
     * This is called when moving of projection has ended
     */
    override fun onColumnClear(viewHolder: ViewHolder?) {
        val item =  viewHolder as SVPreviewViewHolder

        // let user know move has stopped
        item.selected_state.visibility = View.INVISIBLE
    }

    private fun configureUI() {
        val activity = this.activity as SavedViewCreateActivity
        activity.setActivityTitle(getString(R.string.savedview_create_title))
    }
}
