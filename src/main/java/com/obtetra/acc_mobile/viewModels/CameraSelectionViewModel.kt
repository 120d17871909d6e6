/*
 * Backs a camera picker screen. It loads connected cameras on a single background executor, marks
 * previously chosen ones with their 1-based pick order, groups or orders them by the chosen
 * filter, and narrows them by the search text. Sorting writes sortedCameraList.
 * refreshSearchResult then queues ProcessDataRunnable, which builds the visible groups and posts
 * them to the main thread to replace every entry after the first in cameraParentList. Two flags,
 * guarded by the view model's monitor, keep only one search pass pending, and requests arriving
 * meanwhile collapse into a single rerun. The order of selectedCameras drives the shown numbers,
 * the title, the next button and the limit of six.
 */
package com.obtetra.acc_mobile.viewModels

import android.app.Application
import android.graphics.Bitmap
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.AndroidViewModel
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.bindings.CameraDisplayable
import com.obtetra.acc_mobile.bindings.CameraParentDisplayable
import com.obtetra.acc_mobile.commons.ACCApplication
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.dialog.BottomSheetCameraFilter
import com.obtetra.acc_mobile.data.ConnectionResult
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import java.lang.ref.WeakReference
import java.text.Collator
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

class CameraSelectionViewModel(context: Application) : AndroidViewModel(context) {

    /**
     * Callback for the host; onFilterButtonClicked below only forwards to it, and nothing happens
     * when listener is null.
     */
    interface CameraSelectionListViewModelListener {
        fun onFilterButtonClicked()
    }

    var listener: CameraSelectionListViewModelListener? = null

    /**
     * Starts from the filter stored in MainController; updateFilter replaces it and re-sorts.
     */
    var filter = MainController.getInstance().cameraFilter

    /**
     * Bound list whose index 0 is a fixed entry added in init; each search pass replaces only the
     * entries from index 1 on.
     */
    val cameraParentList: ObservableArrayList<CameraParentDisplayable> = ObservableArrayList()

    var viewTitle = ObservableField("Select Cameras")
    val searchText = ObservableField<String?>()
    var isNextButtonEnabled = ObservableBoolean(false)
    val isSelectionEnabled = ObservableBoolean(true)
    val isCancelButtonVisible = ObservableBoolean(false)
    val isSearching = ObservableBoolean(false)
    val isSearchingFocused = ObservableBoolean(false)

    /**
     * Connected cameras plus any preselected ones, rebuilt by reLoadCameras; the filterBy methods
     * read it to build sortedCameraList.
     */
    private var cameraList: MutableCollection<CameraDisplayable> = ArrayList()
    /**
     * Grouped and sorted output of the last filterBy call, read by ProcessDataRunnable as the
     * input for searching.
     */
    private var sortedCameraList: MutableCollection<CameraParentDisplayable> = ArrayList()
    // At most six cameras can be selected
    val selectedCameras: MutableList<CameraDisplayable> = ArrayList(6)

    private val logger = LogUtils.getLogger(this.javaClass)
    private val collator = Collator.getInstance(Locale.getDefault())
    /**
     * One worker thread, so reload, sort and search tasks run one at a time in the order they were
     * submitted.
     */
    private val mExecutorService = Executors.newSingleThreadExecutor()
    private var mSearchTask: Future<*>? = null
    /**
     * Set when a refresh is requested while a pass is pending, so that pass schedules one more
     * when it finishes.
     */
    private var shouldUpdateList = false
    /**
     * True from the moment a ProcessDataRunnable is submitted until it finishes without a pending
     * rerun.
     */
    private var isSorting = false

    init {
        // The first entry stays in the list; the results are kept behind it
        cameraParentList.add(CameraParentDisplayable("", ""))
    }

    /**
     * Shutting down under the same lock that guards the isShutdown checks means the guarded
     * submissions never call execute after shutdown, where it would throw
     * RejectedExecutionException.
     */
    override fun onCleared() {
        synchronized(this) {
            mExecutorService.shutdown()
        }
        super.onCleared()
    }

    /**
     * The map goes from camera to 0-based pick order. Cameras in it stay selected even when not
     * connected, so a selection survives a reload.
     */
    fun reLoadCameras(preSelectedCameras: HashMap<Camera, Int>) {
        mExecutorService.execute {
            this.cameraList.clear()
            this.isNextButtonEnabled.set(false)

            // Writes the current selection into the caller's map. A camera already picked takes
            // its index from selectedCameras, overriding the order that was passed in; for
            // example, current [A, B] gives A→0 and B→1.
            for (i in selectedCameras.indices) {
                preSelectedCameras[selectedCameras[i].camera] = i
            }

            val cameras = MainController.getInstance().allCamerasSync
            val updatedPreselectedCameras = HashMap<Int, CameraDisplayable>()
            for (c in cameras) {
                val cameraConnectionStatus = Util.getCameraConnectionStatus(c.gidCamera)
                if (cameraConnectionStatus.status != ConnectionResult.Status.CONNECTED) {
                    continue
                }
                val cameraDisplayable = CameraDisplayable(c)
                this.cameraList.add(cameraDisplayable)
                if (preSelectedCameras.containsKey(c)) {
                    // Keyed by pick index so selectedCameras can be rebuilt in order below.
                    updatedPreselectedCameras[preSelectedCameras[c]!!] = cameraDisplayable
                    cameraDisplayable.selected.set(true)
                    cameraDisplayable.selectedOrder.set("${preSelectedCameras[c]!! + 1}")
                }
            }

            // Preselected cameras that were skipped above, such as offline ones, are still added
            // as selected displayables.
            for ((key, value) in preSelectedCameras) {
                if (!updatedPreselectedCameras.containsKey(value)) {
                    val cameraDisplayable = CameraDisplayable(key)
                    updatedPreselectedCameras[value] = cameraDisplayable
                    cameraDisplayable.selected.set(true)
                    cameraDisplayable.selectedOrder.set("${value + 1}")
                    this.cameraList.add(cameraDisplayable)
                }
            }

            selectedCameras.clear()
            // Reads keys 0 to size-1, so the pick indices must form that range with no gaps or
            // duplicates; a missing key makes the !! lookup throw.
            for (i in 0 until updatedPreselectedCameras.size) {
                selectedCameras.add(updatedPreselectedCameras[i]!!)
            }

            // sortCameraList already submits a search pass, so the refresh below only sets
            // shouldUpdateList. That pass then runs once more after this task ends, because the
            // executor has one thread.
            sortCameraList()
            refreshSearchResult()
            updateStatesBySelectedCameras()
        }
    }

    fun updateFilter(filter: BottomSheetCameraFilter.CameraFilter) {
        this.filter = filter
        // Sorting also triggers the search refresh, through sortCameraList.
        mExecutorService.execute { sortCameraList() }
    }

    fun onSearchTextChanged(text: String) {
        searchText.set(text)
        // The cancel button shows only for non-empty text; the search pass treats null and empty
        // text alike and shows every group.
        isCancelButtonVisible.set(searchText.get() != null && searchText.get()!!.isNotEmpty())
        isSearching.set(true)
        isSearchingFocused.set(true)
        refreshSearchResult()
    }

    fun onCancelButtonClicked() {
        // Only resets the text and the button; no search pass is queued here.
        searchText.set("")
        isCancelButtonVisible.set(false)
    }

    fun onCameraTapped(camera: CameraDisplayable) {
        // This flip is overwritten by the branches below, so the final flag follows membership in
        // selectedCameras.
        camera.selected.set(!camera.selected.get())
        if (selectedCameras.contains(camera)) {
            selectedCameras.remove(camera)
            camera.selected.set(false)
            camera.selectedOrder.set("")

            // Renumbers the remaining picks to stay 1-based and contiguous. Removing A from [A=1,
            // B=2, C=3] gives B=1 and C=2; only changed values are set.
            for (i in 0 until selectedCameras.count()) {
                if (selectedCameras[i].selectedOrder.get() != "${i + 1}") {
                    selectedCameras[i].selectedOrder.set("${i + 1}")
                }
            }
        } else {
            selectedCameras.add(camera)
            camera.selected.set(true)
            // The new camera is numbered by list size, so adding to two picks shows "3".
            camera.selectedOrder.set("${selectedCameras.size}")
        }
        updateStatesBySelectedCameras()
        isSearching.set(!isSearching.get())
    }

    fun onShouldLoadSnapshotFor(camera: CameraDisplayable, cameraThumbnailWidth: Int, cameraThumbnailHeight: Int) {
        val connectionStatus = Util.getCameraConnectionStatus(camera.camera.gidCamera)
        if (connectionStatus.status == ConnectionResult.Status.CONNECTED) {
            // Snapshots are held weakly, so a collected bitmap reads as null and the cache or live
            // path runs again.
            if (camera.snapshot.get() != null && camera.snapshot.get()?.get() != null) {
                return
            }

            val cachedBitmap = MainController.getInstance().getCameraThumbnailFromCache(camera.camera.gidCamera.cameraGid)
            if (cachedBitmap != null) {
                camera.snapshot.set(WeakReference(cachedBitmap))
                return
            }

            // Fetches a live frame at the requested thumbnail size; on success it is cached by
            // camera id, so later calls take the cache branch, and on failure only a warning is
            // logged.
            MainController.getInstance().getLiveSnapshot(camera.camera.gidCamera, cameraThumbnailWidth, cameraThumbnailHeight, false, true,
                    ResponseHandler.Listener<Bitmap> {
                        if (it != null) {
                            MainController.getInstance().addCameraThumbnailToCache(camera.camera.gidCamera.cameraGid, it)
                            camera.snapshot.set(WeakReference(it))
                        }
                    },
                    ResponseHandler.ErrorListener { error -> logger.warn(error.errorMessage) })
        } else {
            // Cameras that are not connected show the offline icon instead of a snapshot.
            camera.snapshot.set(WeakReference(Util.getBitmap(ACCApplication.getInstance(), R.drawable.ic_offlinecam)))
        }
    }

    fun onFilterButtonClicked() {
        listener?.onFilterButtonClicked()
    }

    private fun sortCameraList() {
        when (filter) {
            BottomSheetCameraFilter.CameraFilter.SITE_NAME -> filterBySiteName()
            BottomSheetCameraFilter.CameraFilter.CAMERA_NAME -> filterByCameraName()
            else -> filterByLocation()
        }
        refreshSearchResult()
    }

    /**
     * Either queues a new search pass or, if one is pending, marks that it must rerun; it never
     * submits after shutdown.
     */
    private fun refreshSearchResult() {
        synchronized(this) {
            if (isSorting) {
                shouldUpdateList = true
            } else if (!mExecutorService.isShutdown) {
                isSorting = true
                mExecutorService.execute(ProcessDataRunnable())
            }
        }
    }

    private fun filterByCameraName() {
        val parent = CameraParentDisplayable("", "")
        parent.isHidden = true
        // toMutableList copies the list, so sorting does not reorder cameraList. The collator
        // compares names by the rules of the default locale.
        parent.cameraList = cameraList.toMutableList()
        parent.cameraList.sortWith(
            Comparator { lhs: CameraDisplayable, rhs: CameraDisplayable ->
                return@Comparator collator.compare(lhs.camera.name, rhs.camera.name)
            }
        )

        val parents = ArrayList<CameraParentDisplayable>()
        parents.add(parent)

        sortedCameraList = parents
    }

    private fun filterByLocation() {
        val parent = CameraParentDisplayable("", "")
        // A single hidden parent means the results show as one flat list without a group header.
        parent.isHidden = true
        parent.cameraList = cameraList.toMutableList()
        parent.cameraList.sortWith(
            Comparator { lhs: CameraDisplayable, rhs: CameraDisplayable ->
                var result = collator.compare(lhs.camera.location, rhs.camera.location)
                if (result == 0) {
                    result = collator.compare(lhs.camera.name, rhs.camera.name)
                }
                return@Comparator result
            }
        )

        val parents = ArrayList<CameraParentDisplayable>()
        parents.add(parent)

        sortedCameraList = parents
    }

    private fun filterBySiteName() {
        // Groups start expanded only when there is at most one site.
        val isOpen = MainController.getInstance().allSitesSync.size <= 1
        val displayableList = cameraList
                .sortedWith { lhs, rhs ->
                    var result = collator.compare(lhs.siteName, rhs.siteName)
                    if (result == 0) {
                        result = collator.compare(lhs.camera.name, rhs.camera.name)
                    }
                    result
                }

        var ref: String? = null
        val parents = ArrayList<CameraParentDisplayable>()

        // Sorting by site puts equal site names next to each other, so each site gets exactly one
        // group. For sites B, A, A the order becomes A, A, B, giving two groups: A with two
        // cameras and B with one.
        for (displayable in displayableList) {
            if (ref != null && displayable.siteName == ref) {
                parents.last().cameraList.add(displayable)
            } else if (ref == null || displayable.siteName != ref) {
                val parent = CameraParentDisplayable(displayable.siteName, displayable.siteName)
                parent.setIsInitiallyExpanded(isOpen)
                parents.add(parent)
                parents.last().cameraList.add(displayable)
                ref = displayable.siteName
            }
        }

        sortedCameraList = parents
    }

    private fun updateStatesBySelectedCameras() {
        this.isSelectionEnabled.set(selectedCameras.size < 6)
        this.isNextButtonEnabled.set(selectedCameras.isNotEmpty())
        if(selectedCameras.isEmpty()) {
            viewTitle.set(ACCApplication.getInstance().
                getString(R.string.savedview_select_camera_title_default))
        }
        else{
            // The denominator is the smaller of 6 and the camera count: 2 picks out of 10 cameras
            // shows "2/6", and out of 4 cameras shows "2/4".
            val max = if (cameraList.size >= 6)
                "6" else cameraList.size.toString()
            viewTitle.set(ACCApplication.getInstance().
                getString(R.string.savedview_select_camera_title) + " " + selectedCameras.size + "/" + max)
        }
    }

    inner class ProcessDataRunnable : Runnable {
        override fun run() {
            // Built here; the bound list is changed on the main thread below.
            val results = ArrayList<CameraParentDisplayable>()
            if (searchText.get() == null || searchText.get()!!.isEmpty()) {
                results.addAll(sortedCameraList)
            } else {
                val text = searchText.get()!!
                for (parent in sortedCameraList) {
                    val displayableList = parent.cameraList
                    val filteredList = displayableList.filter {
                        // A camera matches when its name, model, location or site name contains
                        // the text, ignoring case.
                        it.camera.name.lowercase(Locale.getDefault()).contains(text, true) ||
                        it.camera.model.lowercase(Locale.getDefault()).contains(text, true) ||
                        it.camera.location.lowercase(Locale.getDefault()).contains(text, true) ||
                        it.siteName.lowercase(Locale.getDefault()).contains(text, true)
                    }
                    if (filteredList.isNotEmpty()) {
                        // Clones the parent so the group in sortedCameraList keeps its full camera
                        // list while the copy holds only the matches.
                        val filteredParent = parent.clone()
                        filteredParent.cameraList = filteredList.toMutableList()
                        results.add(filteredParent)
                    }
                }
            }
            // Replaces everything after the fixed first entry on the main thread, since the bound
            // list must not change from the worker.
            MainController.getInstance().postOnMainThread(Runnable {
                while (cameraParentList.size != 1) {
                    cameraParentList.removeAt(1)
                }
                cameraParentList.addAll(results)
            })

            // Under the lock, either ends the pass or submits one more. That rerun reads the
            // latest searchText and sortedCameraList, covering changes made while this pass ran.
            synchronized(this@CameraSelectionViewModel) {
                if (!shouldUpdateList) {
                    isSorting = false
                } else {
                    shouldUpdateList = false
                    if (!mExecutorService.isShutdown) {
                        mExecutorService.execute(ProcessDataRunnable())
                    }
                }
            }
        }
    }
}
