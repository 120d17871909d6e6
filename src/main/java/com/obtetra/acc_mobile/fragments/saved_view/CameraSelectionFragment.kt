/*
 * Shows an expandable, filterable list of cameras so the user can choose cameras for a SavedView,
 * then rebuilds that view's panels from the choice. The list, the filter, the title and the Next
 * flag all live in a CameraSelectionViewModel scoped to the activity; the fragment only relays
 * changes between it and the widgets. onCreateView finds the views and builds the filter sheet,
 * onActivityCreated builds the adapter and subscribes to the model, and onResume starts a camera
 * reload. The Next action writes panels into savedView and hands it back through listener. Create
 * it with newInstance, because listener and savedView are lateinit and nothing else sets them.
 */
package com.obtetra.acc_mobile.fragments.saved_view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.adapters.CameraSelectionListExpandableRecycleAdapter
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.dialog.BottomSheetCameraFilter
import com.obtetra.acc_mobile.commons.dialog.BottomSheetCameraFilterListener
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.data.objects.SavedView.SVLayout
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView
import com.obtetra.acc_mobile.utils.DeviceUtil
import com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel

import java.lang.ref.WeakReference

class CameraSelectionFragment : Fragment() {

    /**
     * Set only by newInstance and never restored from a Bundle, so the first access in onResume or
     * onCreateOptionsMenu throws if the fragment was built another way.
     */
    lateinit var listener: CameraSelectionFragmentListener

    lateinit var savedView: SavedView

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CameraSelectionListExpandableRecycleAdapter
    private lateinit var emptyListTextView: TextView
    private lateinit var bottomSheetDialog: BottomSheetCameraFilter
    /**
     * Nullable because the model's Next flag can change before the options menu exists, so updates
     * to it use safe calls.
     */
    private var nextMenuItem: MenuItem? = null
    private lateinit var progressBar: ProgressBar
    private lateinit var viewModel: CameraSelectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps listener and savedView across configuration changes, but
        // onActivityCreated runs again on the new activity.
        retainInstance = true
        setHasOptionsMenu(true)

        // Scoped to the activity, so the selection survives while the activity lives; throws if
        // the fragment is not attached.
        viewModel = activity?.let { ViewModelProviders.of(it).get(CameraSelectionViewModel::class.java) }
                ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_camera_selection_list, container, false)

        this.recyclerView = view.findViewById(R.id.fragment_camera_selection_list_recyclerView)
        this.emptyListTextView = view.findViewById(R.id.fragment_camera_selection_list_empty_state)
        this.progressBar = view.findViewById(R.id.progress_bar) as ProgressBar

        configureUI()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        linearLayoutManager = LinearLayoutManager(activity)
        // When onActivityCreated runs again on a retained fragment, the old adapter is
        // unsubscribed from the list and released before configureRecyclerView replaces it, so the
        // list does not notify a detached adapter.
        if (this::adapter.isInitialized) {
            viewModel.cameraParentList.removeOnListChangedCallback(adapter.dataSourceChangedListener)
            adapter.release()
        }
        configureRecyclerView(this.recyclerView, this.linearLayoutManager)

        viewModel.listener = (object : CameraSelectionViewModel.CameraSelectionListViewModelListener {
            override fun onFilterButtonClicked() {
                activity?.runOnUiThread {
                    bottomSheetDialog.show(viewModel.filter)
                }
            }
        })

        // Changes may be raised off the main thread, so the menu item is updated inside
        // runOnUiThread.
        viewModel.isNextButtonEnabled.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                (sender as? ObservableBoolean)?.let {
                    activity?.runOnUiThread {
                        nextMenuItem?.isEnabled = it.get()
                    }
                }
            }
        })

        // This is the only place that hides the progress bar shown in onResume, and only when the
        // title's new value is a String.
        viewModel.viewTitle.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                val observable = sender as? ObservableField<*>
                if (observable != null && observable.get() is String) {
                    activity?.runOnUiThread {
                        listener.onPageTitleChanged(observable.get() as String)
                        progressBar.visibility = View.INVISIBLE
                    }
                }
            }
        })

        // Subscribes the adapter that configureRecyclerView just created above.
        viewModel.cameraParentList.addOnListChangedCallback(adapter.dataSourceChangedListener)
    }

    override fun onDestroy() {
        this@CameraSelectionFragment.adapter.release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // The cast throws if viewTitle is still null.
        listener.onPageTitleChanged(viewModel.viewTitle.get() as String)

        // Maps each panel's camera to its position. For example, panels [A, B] give {A=0, B=1}; a
        // repeated camera keeps its last index, and a panel with a null camera throws.
        val selectedCameras = HashMap<Camera, Int>()
        for ((index, panel) in savedView.panels.withIndex()) {
            selectedCameras[panel.camera!!] = index
        }

        progressBar.visibility = View.VISIBLE
        viewModel.reLoadCameras(selectedCameras)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu item starts with the model's current Next flag; later changes arrive through
        // the callback in onActivityCreated.
        nextMenuItem = menu.add(0, R.id.menu_create_saved_view_next, 0, listener.rightMenuItemTitle)
        nextMenuItem?.isEnabled = viewModel.isNextButtonEnabled.get()
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_create_saved_view_next -> {
                // The layout is sized to the selection count, and the old panels are cleared
                // before the new ones are added. Each portrait cell's id then selects a camera.
                // For example, two selected cameras and cells 0 and 1 give panels (0, first) and
                // (1, second).
                savedView.updateLayout(viewModel.selectedCameras.size)
                savedView.clearPanels()
                val layout = savedView.getLayout(SVLayout.Orientation.PORTRAIT)
                for (c in layout.layoutCell.values) {
                    val camera = viewModel.selectedCameras[c.id]
                    savedView.addPanel(SVPanel(c.id, camera.camera))
                }

                listener.onRightMenuItemClicked(savedView)
                // Returning true marks the Next item as handled.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun configureUI() {
        // The content view is inflated without a parent and handed to the sheet. If there is no
        // activity, nothing here runs and bottomSheetDialog stays uninitialized.
        activity?.layoutInflater?.inflate(R.layout.bottomsheet_camera_filter, null)?.let { view ->
            bottomSheetDialog = BottomSheetCameraFilter(activity as Context, object : BottomSheetCameraFilterListener {
                override fun onItemSelected(selectedFilter: BottomSheetCameraFilter.CameraFilter) {
                    // Tapping the active filter does nothing and leaves the sheet open.
                    if (selectedFilter != viewModel.filter) {
                        bottomSheetDialog.dismiss()
                        viewModel.updateFilter(selectedFilter)
                    }
                }
            })
            bottomSheetDialog.setContentView(view)
            // Uses recyclerView, so configureUI must run after the findViewById calls in
            // onCreateView.
            DeviceUtil.adjustViewgroupHeightForTransparentNavBar(
                    activity,
                    recyclerView,
                    MainController.getInstance().hasSoftwareKeyboard
            )
            emptyListTextView.visibility = View.INVISIBLE
        }
    }

    private fun configureRecyclerView(recyclerView: RecyclerView, linearLayoutManager: LinearLayoutManager) {
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Update search focus flag
                if (dy != 0) viewModel.isSearchingFocused.set(false)
            }
        })
        // The adapter gets the activity through a WeakReference, and the model backs its data.
        adapter = CameraSelectionListExpandableRecycleAdapter(viewModel, WeakReference(activity as FragmentActivity))
        recyclerView.adapter = adapter
    }

    companion object {
        /**
         * The only way listener and savedView are set; the savedView passed in is the object that
         * Next later changes and returns.
         */
        fun newInstance(savedView: SavedView, listener: CameraSelectionFragmentListener): CameraSelectionFragment {
            val fragment = CameraSelectionFragment()
            fragment.listener = listener
            fragment.savedView = savedView
            return fragment
        }
    }
}
