/*
 * Plays all cameras of one saved view in a grid of panels and keeps each panel's loading, error,
 * video and snapshot state in step with the player. onCreate reads the saved-view index and the
 * activity-wide view model, onCreateView builds the grid and adapter, and onActivityCreated builds
 * the MultiCameraPlayer. Playback starts one second after resume, and only when this page's index
 * matches the view model's current index; it stops on pause. Player callbacks find their panel
 * through the adapter by camera gid and change views through runOnUiThread. Dragging a panel
 * reorders the saved view's panel list in place.
 */
package com.obtetra.acc_mobile.fragments.saved_view

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.activities.CameraStreamActivity
import com.obtetra.acc_mobile.adapters.SVItemMoveCallback
import com.obtetra.acc_mobile.adapters.SVStreamViewHolder
import com.obtetra.acc_mobile.adapters.SavedViewListAdapter
import com.obtetra.acc_mobile.adapters.SavedViewListAdapterListener
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.events.notification.CameraEvent
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.data.objects.SavedView.SVLayout
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.player.MultiCameraPlayer
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerListener
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerMode
import com.obtetra.acc_mobile.player.multi.manager.MultiCameraPlayerManagerPixelBasedAuto
import com.obtetra.acc_mobile.player.multi.manager.MultiCameraPlayerManagerPixelBasedLow
import com.obtetra.acc_mobile.ui.StreamDisplayable
import com.obtetra.acc_mobile.ui.UserInactivityMonitor
import com.obtetra.acc_mobile.utils.SavedViewUtil
import com.obtetra.acc_mobile.viewModels.SavedViewStreamViewModel
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView

import java.lang.ref.WeakReference
import java.util.Collections

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime

class SavedViewStreamFragment : Fragment(), ViewPagerFragment, MultiCameraPlayerListener, SVItemMoveCallback.ItemMoveHelperListener, SavedViewListAdapterListener {
    /**
     * Created in onActivityCreated, so onResume, onPause, onDestroyView and the player callbacks
     * depend on that having run first.
     */
    lateinit var player: MultiCameraPlayer
    private lateinit var recyclerView: RecyclerView

    private var layout: SVLayout? = null
    /**
     * Built in configureRecycleView; its cameraMap holds one panel per camera gid and is the
     * lookup that onResume, onStop and onEvent iterate or test.
     */
    internal lateinit var adapter: SavedViewListAdapter
    /**
     * Stays -1 until onCreate reads the argument; it indexes viewModel.savedViews and is compared
     * against viewModel.currentIndex to decide whether this page plays.
     */
    internal var currentIndex = -1
    internal lateinit var viewModel: SavedViewStreamViewModel
    private lateinit var mEventBus: EventBus
    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment, so
     * playerStartRunnable runs on that thread before it hands work to the executor.
     */
    private val delayStartHandler = Handler()
    /**
     * Set to true while a panel is picked up for dragging and back to false when it is released.
     */
    private var shouldShowSnapshot = false
    /**
     * A single monitor is shared by every camera of the view and is created on the first PLAYING
     * status of a camera with a positive idle timeout.
     */
    private var monitor: UserInactivityMonitor? = null


    companion object {
        private const val SAVED_VIEW_INDEX = "SAVED_VIEW_INDEX"
        /**
         * Milliseconds between onResume and the start of playback.
         */
        private const val SAVED_VIEW_START_DELAY:Long= 1000

        /**
         * onCreate reads the index with a non-null assertion, so fragments must be created here or
         * carry the same argument.
         */
        fun newInstance(index: Int): SavedViewStreamFragment {
            val bundle = Bundle()
            bundle.putInt(SAVED_VIEW_INDEX, index)
            val fragment = SavedViewStreamFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mEventBus = EventBus.getDefault()
        // Throws if the fragment was created without arguments.
        currentIndex = arguments!!.getInt(SAVED_VIEW_INDEX)
        // Scoped to the activity, so every page shares the same savedViews list and currentIndex.
        viewModel = ViewModelProviders.of(activity!!).get(SavedViewStreamViewModel::class.java)

        setHasOptionsMenu(true)
        // The fragment object survives configuration changes, so onCreate is not run again, while
        // the view and the player are rebuilt by onCreateView and onActivityCreated.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_saved_view_stream, container, false)
        recyclerView = view.findViewById(R.id.recycler_view)
        configureRecycleView()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The panels belong to the destroyed view, so the map is emptied and the player is
        // released before the next view builds new ones.
        recyclerView.layoutManager = null
        adapter.cameraMap.clear()
        player.releasePlayer()
    }

    private fun configureRecycleView(){
        // Throws if currentIndex is outside savedViews.
        val savedViewAt = viewModel.savedViews[currentIndex]
        val itemMoveCallback = SVItemMoveCallback(this)
        val touchHelper = ItemTouchHelper(itemMoveCallback)
        touchHelper.attachToRecyclerView(recyclerView)
        // Portrait gives PORTRAIT and any other orientation gives LANDSCAPE; the same value shapes
        // both the grid and the adapter.
        val sv_orientation = if (activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT)
            SVLayout.Orientation.PORTRAIT else SVLayout.Orientation.LANDSCAPE
        recyclerView.layoutManager = SavedViewUtil.generateGridLayoutManager(context!!, savedViewAt.panels, sv_orientation)
        adapter = SavedViewListAdapter(savedViewAt.getPanels(), SavedViewListAdapter.SavedViewType.VIDEO, sv_orientation)
        adapter.listener = this
        recyclerView.adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val savedViewAt = viewModel.savedViews[currentIndex]
        // The same orientation test picks which of the saved view's layouts is stored.
        layout = if (activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT)
            savedViewAt.getLayout(SVLayout.Orientation.PORTRAIT) else savedViewAt.getLayout(SVLayout.Orientation.LANDSCAPE)

        // Image quality 0 selects the pixel-based low manager and any other value the auto one;
        // both are sized by the number of panels.
        if (MainController.getInstance().imageQuality == 0) {
            val manager = MultiCameraPlayerManagerPixelBasedLow(context!!, savedViewAt.panels.size)
            player = MultiCameraPlayer(manager)
            // Passed as a weak reference so the player does not hold the fragment alive.
            player.setMultiCameraPlayerListener(WeakReference(this))
        } else {
            val manager = MultiCameraPlayerManagerPixelBasedAuto(context!!, savedViewAt.panels.size)
            player = MultiCameraPlayer(manager)
            player.setMultiCameraPlayerListener(WeakReference(this))
        }
    }

    override fun onResume() {
        super.onResume()
        // Pages of the pager that are not current register nothing and start no playback.
        if(currentIndex == viewModel.currentIndex) {
            mEventBus.register(this)

            // Dropping earlier posts means several quick resumes still produce only one delayed
            // start.
            delayStartHandler.removeCallbacksAndMessages(null)
            delayStartHandler.postDelayed(playerStartRunnable, SAVED_VIEW_START_DELAY)

            // The loop runs on the executor, but each showLoading is posted back to the UI thread
            // because it changes views.
            MainController.getInstance().executorServiceCacheThread.execute({
                for (panel in adapter.cameraMap.values) {
                    activity?.runOnUiThread({ panel.showLoading() })
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        mEventBus.unregister(this)

        // Cancels a start still waiting in the delay, so a page paused within one second never
        // begins playing.
        delayStartHandler.removeCallbacksAndMessages(null)

        MainController.getInstance().executorServiceCacheThread.execute({
            // stopAll runs on the executor, off the UI thread.
            player.stopAll()
        })
    }

    override fun onStop() {
        super.onStop()
        MainController.getInstance().executorServiceCacheThread.execute({
            for (panel in adapter.cameraMap.values) {
                // Only the GL surface of each panel is hidden; the other panel views keep their
                // state.
                activity?.runOnUiThread({ panel.findViewById<AMPGlSurfaceView>(R.id.player_view)?.visibility = View.INVISIBLE })
            }
        })
    }

    // Cameras without a connection idle time are not started; their panels show the inactivity message instead.
    private var playerStartRunnable: Runnable = object : Runnable {
        override fun run() {
            MainController.getInstance().executorServiceCacheThread.execute {
                // The panel list is read again on every run, so a reorder made before the delay
                // ends is respected.
                val panels = viewModel.savedViews[currentIndex].getPanels()
                val cameras = panels
                        .map { svPanel -> svPanel.getCamera() }
                        .toList()

                // Cameras with idle time 0 are left out here and get a message with no retry
                // (tapToRetry = false) instead.
                player.addCameras(cameras.filter { MainController.getInstance().getConnectionIdleTime(it.gidCamera) != 0L})

                // For example, a camera with idle time 300000 is added to the player above, while
                // one with 0 lands in this loop and gets only the message.
                for (camera in cameras.filter { MainController.getInstance().getConnectionIdleTime(it.gidCamera) == 0L}) {
                    val panel = adapter.getSavedViewStreamPanel(camera.gidCamera)
                    panel?.showError(getString(R.string.turn_message_user_inactivity), tapToRetry = false)
                }
            }
        }
    }

    /**
     * A panel whose retry text is non-empty treats the tap as a retry of that one camera;
     * otherwise the tap opens the camera in CameraStreamActivity.
     */
    override fun onCameraTapped(camera: Camera) {
        val panel = adapter.getSavedViewStreamPanel(camera.gidCamera)
        if (panel != null && !panel.retryTextView.text.isNullOrEmpty()) {
            panel.hideError()
            panel.showLoading()
            player.playCamera(camera.gidCamera)
            return
        }
        val intent = Intent(activity, CameraStreamActivity::class.java)
        intent.putExtra("typeVideo", 0)
        intent.putExtra("nameCamera", camera.getCameraInfo().getName())
        intent.putExtra("idCamera", camera.getGidCamera().cameraGid)
        intent.putExtra("idSite", camera.getGidCamera().serverGid)

        // The current time is passed as the start time of the opened stream.
        intent.putExtra("timeRecordedStartTime", DateTime.now())
        activity?.startActivity(intent)
    }

    /**
     * The player uses this to find the panel it renders a camera into; null when the adapter has
     * no panel for the gid.
     */
    override fun getStreamDisplayable(gid: GidCamera): StreamDisplayable? = (adapter.getSavedViewStreamPanel(gid))

    /**
     * PLAYING starts the shared inactivity monitor, STOPPED and FINISHED stop it once every player
     * has stopped, and BUFFERING shows loading; other statuses are ignored.
     */
    override fun playerStatusDidChagne(gid: GidCamera, playerStatus: AMPPlayerStatus) {
        val idleTimeout = MainController.getInstance().getConnectionIdleTime(gid)
        when (playerStatus) {
            AMPPlayerStatus.PLAYING -> {
                if (idleTimeout > 0) {
                    // A second camera reaching PLAYING while the timer runs does not replace or
                    // restart it.
                    if (monitor == null || !monitor!!.isStarted) {
                        monitor = UserInactivityMonitor(idleTimeout, object : UserInactivityMonitor.UserInactivityMonitorListener {
                            override fun userInactivityDetected(timeInMilliseconds: Long) {
                                activity?.runOnUiThread {
                                    // Inactivity stops every camera in the saved view, not only
                                    // the one that started the monitor, and each panel shows a
                                    // message that a tap retries.
                                    val panels = viewModel.savedViews[currentIndex].getPanels()
                                    panels.forEach { svPanel ->
                                        player.stopCamera(svPanel.getCamera().getGidCamera())
                                        adapter.getSavedViewStreamPanel(svPanel.getCamera().getGidCamera())?.showError(getString(R.string.turn_message_user_inactivity), tapToRetry = true)
                                    }
                                }
                            }
                        })

                        // The timer is started on the UI thread.
                        activity?.runOnUiThread {
                            monitor?.startTimer()
                        }
                    }
                }
            }
            AMPPlayerStatus.STOPPED, AMPPlayerStatus.FINISHED -> {
                if (idleTimeout > 0) {
                    // One camera stopping keeps the monitor running while others still play.
                    if(player.areAllPlayersStopped()){
                        activity?.runOnUiThread{
                            monitor?.stopTimer()
                        }
                    }
                }
            }
            AMPPlayerStatus.BUFFERING -> {
                val panel = adapter.getSavedViewStreamPanel(gid)
                if (panel != null) {
                    activity?.runOnUiThread {
                        panel.showLoading()
                    }

                    // Throws if the panel has no error overlay; a visible error is cleared because
                    // buffering means the stream is back.
                    if (panel.errorOverlay!!.visibility == View.VISIBLE) {
                        activity?.runOnUiThread { panel.hideError() }
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Stores the display size of a video stream, swapping width and height for quarter turns:
     * 1920x1080 with R90 becomes 1080x1920.
     */
    override fun mediaInfoDidReceivedForCamera(gid: GidCamera, stream: AMPStream) {
        // Skips callbacks that arrive while the fragment is detached.
        if (activity == null)return
        val panel = adapter.getSavedViewStreamPanel(gid)
        if (panel != null && stream is AMPVideoStream) {
            val rotation = stream.rotation
            val resolution = when (rotation) {
                AMPRotation.R90, AMPRotation.R270 -> Size(stream.resolution.height, stream.resolution.width)
                else -> Size(stream.resolution.width, stream.resolution.height)
            }

            panel.resolution = resolution
            activity?.runOnUiThread {
                panel.updateDisplaySize()
                panel.debugOverlay?.updateCodecName(stream.codec)
            }
        }

    }

    /**
     * In image polling the panel shows the snapshot view instead of the player surface, so error,
     * player view and loading are hidden and the snapshot is made visible.
     */
    override fun imagePollingDidReceivedForCamera(gid: GidCamera) {
        if (activity == null)return
        val panel = adapter.getSavedViewStreamPanel(gid)
        if (panel != null) {
            if (panel.errorOverlay!!.visibility == View.VISIBLE) {
                activity?.runOnUiThread { panel.hideError() }
            }
            if (panel.playerView?.visibility == View.VISIBLE) {
                activity?.runOnUiThread { panel.playerView?.visibility = View.INVISIBLE }
            }
            if (panel.loadingView.visibility == View.VISIBLE) {
                activity?.runOnUiThread { panel.hideLoading() }
            }

            if (View.INVISIBLE == panel.snapshotImageView?.visibility){
                activity?.runOnUiThread {
                    panel.snapshotImageView?.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * The message is shown only when no error is already visible, so an inactivity message with
     * tap to retry is not replaced by one without it.
     */
    override fun errorDidReceived(gid: GidCamera, error: ErrorBundle) {
        if (activity == null)return
        val panel = adapter.getSavedViewStreamPanel(gid)
        activity?.runOnUiThread {
            if (panel != null && panel.errorOverlay != null && View.INVISIBLE == panel.errorOverlay?.visibility) {
                panel.showError(error.errorMessage, tapToRetry = false)
            }
        }
    }

    override fun cameraWillStartWithMode(gid: GidCamera, mode: MultiCameraPlayerMode) {
    }

    /**
     * The visibility checks run on the executor and each change is posted to the UI thread.
     */
    override fun timestampDidUpdateForCamera(gid: GidCamera, timestamp: Long, packetBuf: Long, frameBuf: Long) {
        if (activity == null)return

        MainController.getInstance().executorServiceCacheThread.execute {
            val panel = adapter.getSavedViewStreamPanel(gid)
            if (panel != null) {
                if (panel.errorOverlay!!.visibility == View.VISIBLE) {
                    activity?.runOnUiThread { panel.hideError() }
                }
                if (panel.loadingView.visibility == View.VISIBLE) {
                    activity?.runOnUiThread { panel.hideLoading() }
                }

                // A width of 0 means no size has been stored yet, for example by
                // mediaInfoDidReceivedForCamera, so resizing waits.
                if (panel.resolution.width != 0) {
                    activity?.runOnUiThread { panel.updateDisplaySize() }
                }

                if(panel.mode == MultiCameraPlayerMode.VIDEOSTREAM){
                    // The video surface appears only after a positive timestamp arrives, so the
                    // panel does not show an empty surface.
                    if (timestamp > 0) {
                        if (panel.playerView != null && panel.playerView?.visibility == View.INVISIBLE) {
                            activity?.runOnUiThread { panel.playerView?.visibility = View.VISIBLE }
                        }
                    }
                }else{
                    // In any mode other than VIDEOSTREAM the player surface is kept hidden.
                    if (panel.playerView != null && panel.playerView?.visibility == View.VISIBLE) {
                        activity?.runOnUiThread { panel.playerView?.visibility = View.INVISIBLE }
                    }
                }

                activity?.runOnUiThread { panel.debugOverlay?.updateDebugInfo(timestamp, packetBuf, frameBuf) }
            }
        }
    }


    /**
     * Moves the panel by adjacent swaps and swaps ids too, so ids stay tied to positions: moving 0
     * to 2 in [A1,B2,C3] gives [B1,C2,A3].
     */
    override fun onColumnMoved(fromPosition: Int, toPosition: Int) {
        val savedViewList = viewModel.savedViews[currentIndex].panels

        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                val viewTitle = savedViewList[i].getId()
                savedViewList[i].setId(savedViewList[i + 1].getId())
                savedViewList[i + 1].setId(viewTitle)
                Collections.swap(savedViewList, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                val viewTitle = savedViewList[i].getId()
                savedViewList[i].setId(savedViewList[i - 1].getId())
                savedViewList[i - 1].setId(viewTitle)
                Collections.swap(savedViewList, i, i - 1)
            }
        }
        // The grid is told about the single move so it animates without rebinding.
        recyclerView.adapter?.notifyItemMoved(fromPosition, toPosition)
    }

    override fun onColumnSelected(viewHolder: RecyclerView.ViewHolder?) {
        // Throws if the holder is not a SVStreamViewHolder.
        val itemViewHolder = viewHolder as SVStreamViewHolder
        itemViewHolder.selectedState?.visibility = View.VISIBLE
        itemViewHolder.streamView?.onSelected()
        shouldShowSnapshot = true
    }

    override fun onColumnClear(viewHolder: RecyclerView.ViewHolder?) {
        val itemViewHolder = viewHolder as SVStreamViewHolder
        itemViewHolder.selectedState?.visibility = View.INVISIBLE
        itemViewHolder.streamView?.onClearSelected()
        shouldShowSnapshot = false
    }

    override fun onSelected() {
    }

    override fun onDeselected() {
    }


    /**
     * Runs on a background thread and re-adds only cameras that already have a panel in this view;
     * the non-null assertion throws if the controller no longer knows the camera.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(cameraEvent: CameraEvent) {
        if (adapter.cameraMap.containsKey(cameraEvent.gidCamera))
            player.addCamera(MainController.getInstance().getCamera(cameraEvent.gidCamera)!!, true)
    }

}
