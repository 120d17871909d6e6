/*
 * RecyclerView adapter that shows one cell per saved-view panel and sizes each cell as a fraction
 * of the parent's width and height. The fraction depends on how many panels there are and on the
 * orientation. In VIDEO mode it inflates stream cards and records each card's SavedViewStreamPanel
 * in cameraMap under its camera, then fills the card from the thumbnail cache or from a live
 * snapshot. In PREVIEW mode it inflates preview cards, loads a snapshot, and shows it with a
 * fade-in or shows an error state. getItemViewType returns SavedViewCellType ordinals, and
 * getCellSize turns those ordinals back into sizes, so the two must stay in step.
 */
package com.obtetra.acc_mobile.adapters

import android.graphics.Bitmap
import android.util.SizeF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.ACCApplication
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.objects.SavedView.SVLayout
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.ui.DebugOverlay
import com.obtetra.acc_mobile.ui.SavedViewStreamPanel
import kotlin.math.roundToInt

class SavedViewListAdapter(private var panels: List<SVPanel>,
                           private var savedViewType: SavedViewType,
                           private var layoutOrientation: SVLayout.Orientation
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The first number counts rows and the second counts columns, as getCellSize shows: Cell2x1 is
     * full width and half height, while Cell1x2 is half width and full height.
     */
    enum class SavedViewCellType { Cell1x1, Cell2x1, Cell2x2, Cell3x1, CellCustomPortrait, Cell3x2, Cell1x2, Cell1x3, Cell2x3, CellCustomLandscape }
    enum class SavedViewType { PREVIEW, VIDEO }

    var listener: SavedViewListAdapterListener? = null
    private var parentWidth = 0f
    private var parentHeight = 0f
    /**
     * Maps each camera to the stream panel now showing it. Binding removes any older entry for a
     * view first, so a view is never the value of two entries.
     */
    val cameraMap = HashMap<GidCamera, SavedViewStreamPanel>()
    /**
     * Holds the camera most recently bound to each preview holder. Async callbacks check it so
     * they can drop results meant for a holder that has since been rebound.
     */
    private val previewCameras = HashMap<RecyclerView.ViewHolder, GidCamera>()
    /**
     * Prefix for the thumbnail cache keys this adapter uses, followed by the camera gid.
     */
    private val SavedViewCachePrefix: String = "sv"

    /**
     * The parent size is recorded here before the cell is sized, and getCellSize reuses it later
     * while binding. If the parent has not been laid out yet, its width and height are 0, and so
     * are the cell sizes.
     */
    override fun onCreateViewHolder(parent: ViewGroup, savedViewCellType: Int): RecyclerView.ViewHolder {
         return if (SavedViewType.VIDEO == savedViewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.card_stream_view, parent, false)
            val layoutParams = view.layoutParams
            parentWidth = parent.width.toFloat()
            parentHeight = parent.height.toFloat()

            val cellSize = getCellSize(savedViewCellType)
            layoutParams.width = Math.round(cellSize.width)
            layoutParams.height = Math.round(cellSize.height)

            SVStreamViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.card_preview_view, parent, false)
            val layoutParams = view.layoutParams
            parentWidth = parent.width.toFloat()
            parentHeight = parent.height.toFloat()

            val cellSize = getCellSize(savedViewCellType)
            layoutParams.width = Math.round(cellSize.width)
            layoutParams.height = Math.round(cellSize.height)

            SVPreviewViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return panels.size
    }

    /**
     * Divides the recorded parent size to get the cell size. For a 1080x1920 parent, Cell3x2 gives
     * 540x640 and CellCustomLandscape gives 360x1920. Any ordinal not listed falls back to the
     * full parent size.
     */
    private fun getCellSize(cellType: Int): SizeF {
        val width: Float
        val height: Float
        if (cellType == SavedViewCellType.Cell1x1.ordinal) {
            width = parentWidth
            height = parentHeight
        } else if (cellType == SavedViewCellType.Cell2x1.ordinal) {
            width = parentWidth
            height = parentHeight / 2.0f
        } else if (cellType == SavedViewCellType.Cell3x1.ordinal) {
            width = parentWidth
            height = parentHeight / 3.0f
        } else if (cellType == SavedViewCellType.Cell2x2.ordinal) {
            width = parentWidth / 2.0f
            height = parentHeight / 2.0f
        } else if (cellType == SavedViewCellType.Cell3x2.ordinal) {
            width = parentWidth / 2.0f
            height = parentHeight / 3.0f
        } else if (cellType == SavedViewCellType.Cell2x3.ordinal) {
            width = parentWidth / 3.0f
            height = parentHeight / 2.0f
        } else if (cellType == SavedViewCellType.Cell1x2.ordinal) {
            width = parentWidth / 2.0f
            height = parentHeight
        } else if (cellType == SavedViewCellType.Cell1x3.ordinal) {
            width = parentWidth / 3.0f
            height = parentHeight
        } else if (cellType == SavedViewCellType.CellCustomPortrait.ordinal) {
            width = parentWidth
            height = parentHeight / 3.0f
        } else if (cellType == SavedViewCellType.CellCustomLandscape.ordinal) {
            width = parentWidth / 3.0f
            height = parentHeight
        } else {
            width = parentWidth
            height = parentHeight
        }

        return SizeF(width, height)
    }

    // The cell type depends on the panel count and orientation; with five panels the last one gets its own shape.
    override fun getItemViewType(position: Int): Int {
        val portraitOrientation = SVLayout.Orientation.PORTRAIT == layoutOrientation

        return when (panels.size) {
            1 -> {
                SavedViewCellType.Cell1x1.ordinal
            }
            2 -> {
                if (portraitOrientation) SavedViewCellType.Cell2x1.ordinal else SavedViewCellType.Cell1x2.ordinal
            }
            3 -> {
                if (portraitOrientation) SavedViewCellType.Cell3x1.ordinal else SavedViewCellType.Cell1x3.ordinal
            }
            4 -> {
                SavedViewCellType.Cell2x2.ordinal
            }
            5 -> {
                // With five panels in portrait, positions 0 to 3 are half width and one third
                // high, which fills two rows. Position 4 is full width and fills the third row.
                // Landscape mirrors this with three columns, and the fifth panel takes the whole
                // third column.
                if (position == 4) {
                    if (portraitOrientation) SavedViewCellType.CellCustomPortrait.ordinal else SavedViewCellType.CellCustomLandscape.ordinal
                } else {
                    if (portraitOrientation) SavedViewCellType.Cell3x2.ordinal else SavedViewCellType.Cell2x3.ordinal
                }
            }
            6 -> {
                if (portraitOrientation) SavedViewCellType.Cell3x2.ordinal else SavedViewCellType.Cell2x3.ordinal
            }
            else -> SavedViewCellType.Cell1x1.ordinal
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val panel = panels[position]

        val gidCamera = panel.camera.gidCamera

        if (holder is SVStreamViewHolder) {
            holder.streamView.setOnClickListener {
                listener?.onCameraTapped( panels[position].camera )
            }

            val streamCamera = panels[position].camera

            val debugOverlay = holder.streamView.findViewById<DebugOverlay>(R.id.debug_overlay)
            debugOverlay.camera = streamCamera

            // The holder may be recycled from another camera, so any error overlay left over is
            // hidden and loading is shown again.
            holder.streamView.errorOverlay.visibility = View.INVISIBLE
            holder.streamView.showLoading()

            val svPanel = panels[position]
            // Drops the entry that points at this reused view, so the camera it showed before no
            // longer resolves to it. Example: a view that showed camera A and is now bound to B
            // leaves only B mapped to it.
            cameraMap.entries.removeAll { it.value === holder.streamView }
            cameraMap[svPanel.camera.gidCamera] = holder.streamView

            holder.streamView.setOnClickListener {
                listener?.onCameraTapped(streamCamera)
            }

            // On a cache hit the image is set at once and no snapshot is requested.
            val thumbnail: Bitmap? = MainController.getInstance().getCameraThumbnailFromCache(SavedViewCachePrefix + gidCamera.cameraGid)
            if (thumbnail != null) {
                getSavedViewStreamPanel( gidCamera )?.setImage( thumbnail )
            } else {
                // The snapshot is requested at this cell's own size, rounded to whole pixels.
                val panelCellSize = this.getCellSize(this.getItemViewType(position))

                val mainController = MainController.getInstance()
                mainController.getLiveSnapshot( streamCamera.gidCamera, panelCellSize.width.roundToInt(), panelCellSize.height.roundToInt(), false, false,
                    object : ResponseHandler.Listener<Bitmap> {
                        override fun onResponse(bitmap: Bitmap?) {

                            if (bitmap != null) {

                                // The bitmap is cached first, then the panel is looked up and
                                // set on the main thread, since the callback may run off it.
                                MainController.getInstance().addCameraThumbnailToCache(SavedViewCachePrefix + gidCamera.cameraGid, bitmap )
                                MainController.getInstance().postOnMainThread( object : Runnable {
                                    override fun run() {
                                        // The panel is looked up again when this runs. If the view
                                        // has since been rebound to another camera, that camera's
                                        // entry was removed, the lookup returns null, and nothing
                                        // is set.
                                        getSavedViewStreamPanel(gidCamera)?.setImage(bitmap)
                                    }
                                })
                            }

                        }
                    }, object : ResponseHandler.ErrorListener {
                        override fun onErrorResponse(error: ErrorBundle?) {

                        }
                    })
            }

        } else if (holder is SVPreviewViewHolder) {

            // The camera is recorded before the request, so the callbacks can tell whether this
            // holder still shows it.
            holder.showLoading()
            previewCameras[holder] = gidCamera
            val panelCellSize = this.getCellSize(this.getItemViewType(position))

            MainController.getInstance().getLiveSnapshot(gidCamera, Math.round(panelCellSize.width), Math.round(panelCellSize.height),
                    false, false,
                    object : ResponseHandler.Listener<Bitmap> {
                override fun onResponse(bitmap: Bitmap?) {
                    if (bitmap != null) {
                        MainController.getInstance().postOnMainThread(object : Runnable {
                            override fun run() {
                                // If the holder was rebound while the request was running, this
                                // late result is ignored.
                                if (previewCameras[holder] != gidCamera) return
                                holder.hideLoading()
                                holder.displaySnapshot(bitmap)
                                // Fades the new snapshot in. The animation is loaded from the
                                // application context.
                                val animation = AnimationUtils.loadAnimation(ACCApplication.getInstance(), R.anim.fadein_imageview)
                                holder.previewImage.startAnimation(animation)
                            }
                        })
                    }
                }
            },
                    object : ResponseHandler.ErrorListener {
                override fun onErrorResponse(bundle: ErrorBundle) {
                    MainController.getInstance().postOnMainThread(object : Runnable {
                        override fun run() {
                            // The same stale-holder check as on success, so an old error cannot
                            // overwrite a newer binding.
                            if (previewCameras[holder] != gidCamera) return
                            holder.hideLoading()
                            holder.displaySnapshotError()
                        }
                    })
                }
            })
        }
    }

    /**
     * Returns null when the camera is not among the current panels or has no stream panel mapped.
     * Only VIDEO binding fills cameraMap.
     */
    fun getSavedViewStreamPanel(gid: GidCamera): SavedViewStreamPanel? {
        val matchingPanel = panels.find { it.camera.gidCamera == gid }
        return matchingPanel?.let { cameraMap[it.camera.gidCamera] }
    }
}
