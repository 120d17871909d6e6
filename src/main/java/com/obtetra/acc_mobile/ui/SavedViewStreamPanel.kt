package com.obtetra.acc_mobile.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.util.SizeF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.stream.StreamMetaView
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerMode
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPCameraPerspective
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView

/**
 * A constraint layout that houses the UI elements needed to show a single saved view.
 */
class SavedViewStreamPanel : ConstraintLayout, StreamDisplayable {

    override var snapshotImageView: ImageView
    override var playerView: AMPGlSurfaceView? = null

    /**
     * Stays 0x0 until a caller sets it, and updateDisplaySize scales to this value, so set it
     * before that call.
     */
    var resolution: Size = Size(0, 0)
    var mode: MultiCameraPlayerMode = MultiCameraPlayerMode.VIDEOSTREAM
    var debugOverlay: DebugOverlay? = null

    var streamMetaView: StreamMetaView
    var errorOverlay: ConstraintLayout
    var errorTextView: TextView
    var retryTextView: TextView
    var loadingView: ProgressBar


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        // inflate the panel layout into this view
        //we need a base layout in scope of which to inflate. So, use, selfContainer
        val selfContainer = LayoutInflater.from(context)
                .inflate(R.layout.view_saved_view_stream_panel, this, true) as ConstraintLayout


        // debug_overlay must exist in the inflated layout, because the next line dereferences it
        // without a null check.
        if (MainController.instance.isDebugOverlayEnable) {
            debugOverlay = selfContainer.findViewById(R.id.debug_overlay)
            debugOverlay!!.visibility = View.VISIBLE //set visibility to make it visible.
            // The listener removes itself on its first call, so the overlay records the panel size
            // from the first layout pass only and never sees later resizes.
            selfContainer.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        //only needed once, after the first layout pass
                        selfContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        val width = selfContainer.measuredWidth
                        val height = selfContainer.measuredHeight
                        debugOverlay?.updateVideoPanelSize(width, height)
                    }
                })
        }
        this.snapshotImageView = selfContainer.findViewById(R.id.snap_shot_image_view)
        this.streamMetaView = selfContainer.findViewById(R.id.stream_meta_view)
        this.errorOverlay = selfContainer.findViewById(R.id.error_state_overlay)
        this.errorTextView = selfContainer.findViewById(R.id.error_text_view)
        this.retryTextView = selfContainer.findViewById(R.id.error_text_retry)
        this.loadingView = selfContainer.findViewById(R.id.loading_view)
        this.playerView = selfContainer.findViewById(R.id.player_view)
    }

    constructor(context: Context) : super(context) {
        // inflate the panel layout into this view
        //we need a base layout in scope of which to inflate. So, use, selfContainer
        val selfContainer = LayoutInflater.from(context)
                .inflate(R.layout.view_saved_view_stream_panel, this, true) as ConstraintLayout


        // Same setup as the attribute constructor; keep the two in step when either changes.
        if (MainController.instance.isDebugOverlayEnable) {
            debugOverlay = selfContainer.findViewById(R.id.debug_overlay)
            debugOverlay!!.visibility = View.VISIBLE //set visibility to make it visible.
            selfContainer.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        //only needed once, after the first layout pass
                        selfContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        val width = selfContainer.measuredWidth
                        val height = selfContainer.measuredHeight
                        debugOverlay?.updateVideoPanelSize(width, height)
                    }
                })
        }
        this.snapshotImageView = selfContainer.findViewById(R.id.snap_shot_image_view)
        this.streamMetaView = selfContainer.findViewById(R.id.stream_meta_view)
        this.errorOverlay = selfContainer.findViewById(R.id.error_state_overlay)
        this.errorTextView = selfContainer.findViewById(R.id.error_text_view)
        this.retryTextView = selfContainer.findViewById(R.id.error_text_retry)
        this.loadingView = selfContainer.findViewById(R.id.loading_view)
        this.playerView = selfContainer.findViewById(R.id.player_view)
    }


    /**
     * set the image in the snapshot image view and proper scale type
     * also updates the snapshot size shown in the debug overlay
     *
     * @param bitmap
     */
    fun setImage(bitmap: Bitmap) {
        // FIT_CENTER keeps the snapshot's aspect ratio, which matches the letterboxed area that
        // updateDisplaySize computes for video.
        snapshotImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        snapshotImageView.setImageBitmap(bitmap)
        debugOverlay?.updateSnapshotSize(Size(bitmap.width, bitmap.height))
    }

    /**
     * when this saved view stream panel is selected, show the snapshot and hide the video feed
     */
    fun onSelected() {
        snapshotImageView.visibility = View.VISIBLE
        playerView?.visibility = View.INVISIBLE
    }

    /**
     * When this saved view panel is not selected, show video if not buffering and is video mode
     * otherwise show snapshot as default
     */
    fun onClearSelected() {
        // Video shows only when nothing is loading and the mode is not IMAGEPOLLING; in every
        // other case the snapshot stays visible.
        if (loadingView.visibility != View.VISIBLE &&
            MultiCameraPlayerMode.IMAGEPOLLING != mode
        ) {
            snapshotImageView.visibility = View.INVISIBLE
            playerView?.visibility = View.VISIBLE
        } else {
            snapshotImageView.visibility = View.VISIBLE
            playerView?.visibility = View.INVISIBLE
        }
    }

    fun showError(errorText: String, tapToRetry: Boolean) {
        errorOverlay.visibility = View.VISIBLE
        // The overlay stays enabled only when a retry is offered, and the retry text is blanked
        // otherwise.
        errorOverlay.isEnabled = tapToRetry
        errorTextView.text = errorText
        if (tapToRetry) {
            retryTextView.text = context.getString(R.string.fragment_camera_live_error_text_tap_to_retry)
        } else {
            retryTextView.text = ""
        }
        // Hides the spinner so it does not stay drawn over the error overlay.
        hideLoading()
    }

    fun hideError() {
        // The retry text is left as is here; showError always rewrites it.
        errorOverlay.visibility = View.INVISIBLE
        errorTextView.text = ""
    }

    fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingView.visibility = View.INVISIBLE
    }

    /**
     * update player and meta view to latest common display size while maintaining aspect ratio
     */
    fun updateDisplaySize() {
        // scale up height and width with correct aspect ratio
        val renderSize = Util.getScaledSizeWithContainer(
            SizeF(this.measuredWidth.toFloat(), this.measuredHeight.toFloat()),
            SizeF(resolution.width.toFloat(), resolution.height.toFloat())
        )
        // The render size comes from the measured size, but the scale divides by the laid-out
        // size, so this needs a panel that has been laid out with a non-zero width and height.
        val scaleW = renderSize.width / this.width
        val scaleH = renderSize.height / this.height

        playerView?.updateVideoShape(AMPCameraPerspective.DEFAULT, true)
        playerView?.setupMatrix(scaleW, scaleH)
        playerView?.updateVideoSize(renderSize.width, renderSize.height)

        // for bounding box
        val lp = streamMetaView.layoutParams as ConstraintLayout.LayoutParams
        // Equal margins on both sides centre the metadata view over the letterboxed video. For
        // example, a 1000x800 panel with a 1000x562 render gives top and bottom margins of 119 and
        // side margins of 0.
        lp.topMargin = (this.measuredHeight - renderSize.height.toInt()) / 2
        lp.leftMargin = (this.measuredWidth - renderSize.width.toInt()) / 2
        lp.rightMargin = (this.measuredWidth - renderSize.width.toInt()) / 2
        lp.bottomMargin = (this.measuredHeight - renderSize.height.toInt()) / 2
        streamMetaView.layoutParams = lp
        streamMetaView.setDimension(renderSize.width.toInt(), renderSize.height.toInt())
        debugOverlay?.updateVideoSize(resolution)
        // This is a copy of the metadata view's LayoutParams, so the snapshot gets the same
        // centred margins while each view keeps its own instance.
        snapshotImageView.layoutParams = ConstraintLayout.LayoutParams(lp)
    }

    /**
     * A method to update the rectangles of persons and vehicles from metadata
     * to be drawn.
     * @param persons list of face, head or body rectangles
     * @param vehicles list of license plate or car rectangles
     */
    override fun updateBoundingBoxes(persons: ArrayList<RectF>, vehicles: ArrayList<RectF>) {
        streamMetaView.setBoxes(persons, vehicles)
        // postInvalidate lets this be called from a thread other than the UI thread.
        streamMetaView.postInvalidate()
    }

    /**
     * A method to clear either the snapshot overlay canvas or the live stream overlay canvas.
     * Typically called when a stream or snapshot is paused.
     */
    override fun clearBoundingBoxes() {
        streamMetaView.clearSurface()
    }

}
