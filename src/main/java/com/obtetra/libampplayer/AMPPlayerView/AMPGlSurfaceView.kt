/*
 * A GLSurfaceView shows video frames and snapshots through an AMPGLRender and turns touch gestures
 * into pan, zoom and rotation. handleTouch is the entry point. It passes events to the tap and
 * scale detectors, then, while pan and zoom are enabled, moves two matrices within limits set by
 * containerSize. It also turns two-finger twists into Z rotation and pushes the scale, content
 * rect and offset to the renderer. Finally it hands the event to the fisheye drag handler. mScale,
 * the unscaled size, the right/bottom overflow and the shared index array tie these steps
 * together, and frame loading is delegated to the renderer.
 */
package com.obtetra.libampplayer.AMPPlayerView

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.animation.LinearInterpolator

import com.obtetra.libampplayer.AMPCameraPerspective
import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPUtil

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.pow

/**
 * The context must be an Activity, because configureContainerSize casts it to one during
 * construction.
 */
class AMPGlSurfaceView constructor(context: Context, attrs: AttributeSet? = null) : GLSurfaceView(context, attrs), AMPPlayerView {

    /**
     * Assigned during init by updateVideoShape, so every later method can use it without a check
     * except clearView, which tests it.
     */
    lateinit var mAMPGLRender: AMPGLRender
    var mListener: AMPGlSurfaceViewInteractionListener? = null

    //Vars used for pinch and zoom
    private var mWidth: Float = 0.toFloat()
    /**
     * mWidth and this field hold the unscaled video size. They are captured on the first layout
     * while both are zero and change afterwards only through updateVideoSize.
     */
    private var mHeight: Float = 0.toFloat()

    /**
     * After the first layout, right and bottom hold how far the scaled video exceeds its unscaled
     * size, for example 1000 * 1.5 - 1000 = 500. ACTION_MOVE uses them as the far pan limits.
     */
    internal var left: Float = 0.toFloat()
    internal var right: Float = 0.toFloat()
    internal var top: Float = 0.toFloat()
    internal var bottom: Float = 0.toFloat()

    var allowZRotation = true
    /**
     * Last positions of the two pointers used for rotation. The second pair tracks ptrId1 and the
     * first pair tracks ptrId2.
     */
    private var firstX: Float = 0.toFloat()
    private var firstY: Float = 0.toFloat()
    private var secondX: Float = 0.toFloat()
    private var secondY: Float = 0.toFloat()
    /**
     * Pointer ids of the first and second finger; -1 marks a lifted or cancelled pointer and
     * blocks the rotation step.
     */
    private var ptrId1 = 0
    private var ptrId2 = 0

    private val mScaleListener = ScaleListener()
    /**
     * Fixed amount added to or taken from the renderer zoom on each onScale call, whatever the
     * size of the scale factor.
     */
    private val zoomDamper = 0.03f
    /**
     * Converts pixels dragged into fisheye angle units, so a 100 px drag changes an angle by about
     * 11.84.
     */
    private val touchScaleFactor: Float = 0.118421055f
    private var mPrevX = 0f
    private var mPrevY = 0f
    /**
     * True between onScaleBegin and onScaleEnd; while set, handleTouchFishEye ignores events so a
     * pinch does not also rotate the fisheye view.
     */
    private var scaleMode = false
    /**
     * Kept between minScale and maxScale by onScale.
     */
    private var mScale = 1f
    private val minScale = 1f
    private val maxScale = 15f

    private var mode: TouchMode = TouchMode.NONE
    /**
     * Both matrices receive the same postScale and postTranslate calls. imageMatrix is the one
     * handed to the listener and returned by getTransformationMatrix.
     */
    private var currentMatrix: Matrix = Matrix()
    private var imageMatrix: Matrix = Matrix()
    /**
     * Scratch array for Matrix.getValues, where index 2 is the X translation and index 5 the Y
     * translation. updateListenerForMatrixChange reads whatever values the last getValues call
     * left here.
     */
    private var index: FloatArray = FloatArray(9)
    private var gestureDetector = GestureDetector(getContext(), PanZoomVideoSurfaceOnClickListener())
    private var isPanZoomEnabled: Boolean = true
    private val mScaleDetector: ScaleGestureDetector
    /**
     * Screen size minus the status bar at first, replaceable through setContainerSize; it bounds
     * panning and centring.
     */
    private var containerSize: PointF
    private var previousPoint: PointF
    private var currentPoint: PointF

    init {
        // The GL ES version must be set before setRenderer, which updateVideoShape calls at the
        // end of init.
        setEGLContextClientVersion(2)
        mScaleDetector = ScaleGestureDetector(context, mScaleListener)
        // With quick scale off, a double-tap-and-drag does not start a scale gesture.
        mScaleDetector.isQuickScaleEnabled = false
        containerSize = configureContainerSize()
        previousPoint = PointF()
        currentPoint = PointF()
        updateVideoShape(AMPCameraPerspective.DEFAULT, true)
    }

    /**
     * The first layout records the view size and edges. Later layouts only refresh the
     * right/bottom overflow for the current scale.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (mWidth == 0f && mHeight == 0f) {
            mWidth = width.toFloat()
            mHeight = height.toFloat()

            this.left = left.toFloat()
            this.right = right.toFloat()
            this.top = top.toFloat()
            this.bottom = bottom.toFloat()
        } else {
            this.right = mWidth * mScale - mWidth
            this.bottom = mHeight * mScale - mHeight
        }
    }

    /**
     * Called when the container size changes
     *
     * @param point the new size of the container
     */
    fun setContainerSize(point: PointF) {
        containerSize = point
    }

    /**
     * Called when the video shape changes
     *
     * @param width  the new width of the container
     * @param height the new height of the container
     */
    fun updateVideoSize(width: Float, height: Float) {
        // Scales the current translation by the ratio of new to old size, for example an X
        // translation of -200 with width going from 1000 to 500 becomes -100. setTranslate
        // replaces the whole matrix, so any scale held in currentMatrix is dropped. After the
        // fields are updated the ratio is 1, so the second pass keeps the translation.
        currentMatrix.getValues(index)
        currentMatrix.setTranslate(index[2] * (width / mWidth), index[5] * (height / mHeight))
        mWidth = width
        mHeight = height
        currentMatrix.getValues(index)
        currentMatrix.setTranslate(index[2] * (width / mWidth), index[5] * (height / mHeight))
    }

    override fun clearView() {
        if (::mAMPGLRender.isInitialized) {
            mAMPGLRender.clearData()
        }
    }

    /**
     * @return the width of the video
     */
    fun getVideoWidth(): Float {
        // Scaled width, for example 1000 * 2 = 2000.
        return mWidth * mScale
    }

    /**
     * @return the height of the video
     */
    fun getVideoHeight(): Float {
        return mHeight * mScale
    }

    /**
     * Method to return the scale of the image as it is displayed
     *
     * @return the current scale
     */
    val scale: Float
        get() = mScale

    private enum class TouchMode {
        NONE, DRAG, TWO_FINGER
    }

    /**
     * Set whether animations allow pan and zoom of the video/image
     *
     * @param enable true if the video/image can pan or zoom
     */
    fun setAllowPanAndZoom(enable: Boolean) {
        isPanZoomEnabled = enable
    }

    fun setListener(listener: AMPGlSurfaceViewInteractionListener) {
        this.mListener = listener
    }

    /**
     * Takes the direction of each line from its s point to its f point with atan2, subtracts the
     * new direction from the old and converts to degrees. The result is folded into -180..180.
     * Example: an old line along +x (0°) and a new line along +y (90°) give -90.
     */
    private fun angleBetweenLines(fX: Float, fY: Float, sX: Float, sY: Float, nfX: Float, nfY: Float, nsX: Float, nsY: Float): Float {
        val angle1 = atan2((fY - sY).toDouble(), (fX - sX).toDouble()).toFloat()
        val angle2 = atan2((nfY - nsY).toDouble(), (nfX - nsX).toDouble()).toFloat()

        var angle = Math.toDegrees((angle1 - angle2).toDouble()).toFloat() % 360
        if (angle < -180f) angle += 360.0f
        if (angle > 180f) angle -= 360.0f
        return angle
    }

    /**
     * Mange the pinch/zoom scale gesture
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * Multiplies mScale by the detector factor and clamps it. The factor is then recomputed so
         * the matrices scale only by what was actually applied: at mScale 12 a factor of 1.5 gives
         * 18, clamped to 15, so the matrices scale by 15/12 = 1.25. Scaling is centred on the
         * middle of the video, not on the gesture focus.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean

        {
            var scaleFactor = detector.scaleFactor
            val priorScale = mScale
            mScale *= scaleFactor

            // Don't let the object get too small or too large.
            if (mScale > maxScale) {
                mScale = maxScale
                scaleFactor = maxScale / priorScale
            } else if (mScale < minScale) {
                mScale = minScale
                scaleFactor = minScale / priorScale
            }
            // Refresh the overflow values that ACTION_MOVE uses as pan limits.
            right = mWidth * mScale - mWidth
            bottom = mHeight * mScale - mHeight
            if (0f <= right || 0f <= bottom) {
                val focalX = mWidth / 2f
                val focalY = mHeight / 2f
                currentMatrix.postScale(scaleFactor, scaleFactor, focalX, focalY)
                imageMatrix.postScale(scaleFactor, scaleFactor, focalX, focalY)
            }
            // Uses the raw detector factor, so the fisheye zoom keeps stepping even when mScale is
            // held at a limit.
            handleScaleFishEye(detector.scaleFactor)

            return true
        }

        override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
            // Returning true lets the detector keep sending onScale for this gesture.
            scaleMode = true
            return true
        }

        override fun onScaleEnd(d: ScaleGestureDetector) {
            scaleMode = false
        }
    }

    inner class PanZoomVideoSurfaceOnClickListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * GestureDetector also reports the first tap of a double tap here, so the listener can get
         * onSingleTap before onDoubleTap.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {

            mListener?.onSingleTap()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Animates the X, Y and Z angles back to zero and the zoom to the renderer's max Z
            // distance, all together over 2000 ms. Only the zoom uses a linear interpolator; the
            // angles use the ValueAnimator default.
            val animationX = ValueAnimator.ofFloat(mAMPGLRender.getMXAngle(), 0F)
            val animationY = ValueAnimator.ofFloat(mAMPGLRender.getMYAngle(), 0F)
            val animationZ = ValueAnimator.ofFloat(mAMPGLRender.getMZAngle(), 0F)
            val animationZoomOut = ValueAnimator.ofFloat(mAMPGLRender.getMZoom(), mAMPGLRender.getMaxZDistance())
            val animatorSet = AnimatorSet()
            animatorSet.duration = 2000

            animationZoomOut.interpolator = LinearInterpolator()

            animationX.addUpdateListener { valueAnim -> mAMPGLRender.setMXAngle(valueAnim.animatedValue as Float) }
            animationY.addUpdateListener { valueAnim -> mAMPGLRender.setMYAngle(valueAnim.animatedValue as Float) }
            animationZ.addUpdateListener { valueAnim -> mAMPGLRender.setMZAngle(valueAnim.animatedValue as Float) }
            animationZoomOut.addUpdateListener { valueAnim -> mAMPGLRender.setMZoom(valueAnim.animatedValue as Float) }

            animatorSet.playTogether(animationX, animationY, animationZ, animationZoomOut)
            animatorSet.start()

            return true
        }
    }

    /**
     * The first call creates the renderer and attaches it, since GLSurfaceView accepts setRenderer
     * only once. Later calls only change its perspective. Both paths then reset the Z distances
     * for the current orientation and the live flag.
     */
    fun updateVideoShape(perspective: AMPCameraPerspective, isLive: Boolean = true) {
        if (!::mAMPGLRender.isInitialized) {
            mAMPGLRender = AMPGLRender(context, perspective)
            setRenderer(mAMPGLRender)
        } else {
            mAMPGLRender.updatePerspective(perspective)
        }
        mAMPGLRender.setupZDistances(resources.configuration.orientation, isLive)
    }

    /**
     * On MOVE, only the axis with the larger movement changes. The delta is previous minus
     * current, so a finger moving 30 px left and 10 px down gives dx 30 and dy -10, adding about
     * 3.55 to the X angle. The previous position is stored for every action, including DOWN, but
     * not while scaling.
     */
    private fun handleTouchFishEye(e: MotionEvent): Boolean {
        if (scaleMode) {
            return true
        }

        val x: Float = e.x
        val y: Float = e.y

        when (e.action) {
            MotionEvent.ACTION_MOVE -> {
                val dx: Float = mPrevX - x
                val dy: Float = mPrevY - y

                if (abs(dx) > abs(dy)) {
                    mAMPGLRender.setMXAngle(mAMPGLRender.getMXAngle() + dx * touchScaleFactor)
                } else {
                    mAMPGLRender.setMYAngle(mAMPGLRender.getMYAngle() + dy * touchScaleFactor)
                }
                requestRender()
            }
        }

        mPrevX = x
        mPrevY = y
        return true
    }

    /**
     * When isTouchEvent is false, taps and pinches are not detected and only the pan, rotation and
     * fisheye logic runs.
     */
    fun handleTouch(event: MotionEvent, isTouchEvent: Boolean) {
        if (isTouchEvent) {
            gestureDetector.onTouchEvent(event)
            mScaleDetector.onTouchEvent(event)
        }
        // Returning here also skips the renderer update and the fisheye drag.
        if (!isPanZoomEnabled) {
            return
        }
        currentMatrix.getValues(index)
        // Both calls write into index, so x and y below are the imageMatrix translation.
        imageMatrix.getValues(index)
        val x = index[2]
        val y = index[5]
        // The delta for a move is event1st minus previousPoint, using the pointer at index 0.
        val event1st = PointF(event.x, event.y)

        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Resetting the previous point to the current one stops the pan from jumping when
                // a second finger lands.
                previousPoint.set(event.x, event.y)
                event1st.set(previousPoint)
                mode = TouchMode.TWO_FINGER

                try {
                    // Stores both fingers' positions as the rotation baseline. If ptrId1 is not in
                    // the event, findPointerIndex returns -1, getX throws and the exception is
                    // caught.
                    ptrId2 = event.getPointerId(event.actionIndex)
                    secondX = event.getX(event.findPointerIndex(ptrId1))
                    secondY = event.getY(event.findPointerIndex(ptrId1))
                    firstX = event.getX(event.findPointerIndex(ptrId2))
                    firstY = event.getY(event.findPointerIndex(ptrId2))
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                this.mode = TouchMode.NONE
                val constrainedPreviousBottomCoordinate: Float
                val constrainedPreviousTopCoordinate: Float
                // Where the scaled video sits in the container: centred when smaller, otherwise at
                // 0. Example: container height 2000, mHeight 1000, scale 1.5 gives a top of 250
                // and a bottom of 1750.
                constrainedPreviousTopCoordinate = if (containerSize.y > mHeight * mScale) {
                    (containerSize.y - mHeight * mScale) / 2
                } else {
                    0f
                }
                constrainedPreviousBottomCoordinate = mHeight * mScale + constrainedPreviousTopCoordinate

                val constrainedPreviousLeftCoordinate: Float
                val constrainedPreviousRightXCoordinate: Float

                constrainedPreviousLeftCoordinate = if (containerSize.x > mWidth * mScale) {
                    (containerSize.x - mWidth * mScale) / 2
                } else {
                    0f
                }
                constrainedPreviousRightXCoordinate = mWidth * mScale + constrainedPreviousLeftCoordinate
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    ptrId1 = -1
                    updateListenerForMatrixChange(constrainedPreviousLeftCoordinate, constrainedPreviousTopCoordinate, constrainedPreviousRightXCoordinate, constrainedPreviousBottomCoordinate)
                }

                if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    ptrId2 = -1
                    updateListenerForMatrixChange(constrainedPreviousLeftCoordinate, constrainedPreviousTopCoordinate, constrainedPreviousRightXCoordinate, constrainedPreviousBottomCoordinate)
                }
            }
            MotionEvent.ACTION_DOWN -> {
                previousPoint.set(event.x, event.y)
                event1st.set(previousPoint)
                mode = TouchMode.DRAG
                ptrId1 = event.getPointerId(event.actionIndex)
            }
            // The && binds tighter than ||, so one finger pans only when zoomed in, while two
            // fingers always pan.
            MotionEvent.ACTION_MOVE -> if (mode === TouchMode.TWO_FINGER || mode === TouchMode.DRAG && mScale > minScale) {
                var deltaX: Float

                deltaX = event1st.x - previousPoint.x
                var constrainedDeltaY = event1st.y - previousPoint.y

                // Vertical panning is clamped only when the scaled video is at least as tall as
                // the container. Example: container 2000, mHeight 1000, scale 3 gives bottom 2000,
                // which keeps y plus the delta within -1500..-500. Otherwise vertical movement is
                // zeroed.
                if (containerSize.y <= mScale * mHeight) {
                    val topY = -(containerSize.y - mHeight) / 2
                    val topYNeededToShowEntireVideo = topY
                    val bottomYNeededToShowEntireVideo = bottom - (containerSize.y - mHeight) / 2
                    if (y + constrainedDeltaY > topYNeededToShowEntireVideo) {
                        constrainedDeltaY = topYNeededToShowEntireVideo - y
                    } else if (y + constrainedDeltaY < -bottomYNeededToShowEntireVideo) {
                        constrainedDeltaY = -(bottomYNeededToShowEntireVideo + y)
                    }
                } else {
                    constrainedDeltaY = 0f
                }
                // Same clamp horizontally, using the right overflow.
                if (containerSize.x <= mScale * mWidth) {
                    val leftXNeededToShowEntireVideo = -(containerSize.x - mWidth) / 2
                    val rightXNeededToShowEntireVideo = right - (containerSize.x - mWidth) / 2
                    if (x + deltaX > leftXNeededToShowEntireVideo) {
                        deltaX = leftXNeededToShowEntireVideo - x
                    } else if (x + deltaX < -rightXNeededToShowEntireVideo) {
                        deltaX = -(rightXNeededToShowEntireVideo + x)
                    }
                } else {
                    deltaX = 0f
                }


                currentMatrix.postTranslate(deltaX, constrainedDeltaY)
                imageMatrix.postTranslate(deltaX, constrainedDeltaY)

                // Moving the previous point forward makes the next MOVE produce only the new
                // movement.
                previousPoint.set(event1st.x, event1st.y)
                // Calculate the angle between the first two fingers only after a second finger is added
                // and that second finger is moved
                if (ptrId1 != -1 && ptrId2 != -1) {
                    // Compares the line between the stored pointer positions with the current one,
                    // passing the ptrId2 point first to match the stored pairing. Each angle is
                    // then added to the Z rotation, and the current positions become the new
                    // baseline.
                    try {
                        val x: Float = event.getX(event.findPointerIndex(ptrId1))
                        val y: Float = event.getY(event.findPointerIndex(ptrId1))
                        val px: Float = event.getX(event.findPointerIndex(ptrId2))
                        val py: Float = event.getY(event.findPointerIndex(ptrId2))

                        val rotateAngle = angleBetweenLines(firstX, firstY, secondX, secondY, px, py, x, y)
                        addRotationAngle(rotateAngle)

                        secondX = x
                        secondY = y
                        firstX = px
                        firstY = py

                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }
            }
            // Cancel releases both pointer ids but leaves mode unchanged.
            MotionEvent.ACTION_CANCEL -> {
                ptrId1 = -1
                ptrId2 = -1
            }
        }

        // After every handled event, recompute where the scaled video sits and how far it is
        // panned, then push this to the renderer.
        val topY: Float = if (containerSize.y > mHeight * mScale) {
            (containerSize.y - (mHeight * mScale)) / 2
        } else {
            0F
        }
        val bottomY = topY + mHeight * mScale

        val leftX: Float = if (containerSize.x > mWidth * mScale) {
            (containerSize.x - (mWidth * mScale)) / 2
        } else {
            0F
        }
        val rightX = leftX + mWidth * mScale
        val rect = RectF(leftX, topY, rightX, bottomY)

        val currentOverflowY = if (topY > 0) {
            0F
        } else {
            // Overflow is the translation beyond the centring offset, for example |−800| − (2000 −
            // 1000)/2 = 300.
            abs(y) - (containerSize.y - mHeight) / 2
        }

        val currentOverflowX = if (leftX > 0) {
            0F
        } else {
            abs(x) - (containerSize.x - mWidth) / 2
        }

        val contentOffset = PointF(currentOverflowX, currentOverflowY)
        mAMPGLRender.updateMatrix(mScale, rect, contentOffset, containerSize.x, containerSize.y)
        // The listener receives the live imageMatrix instance on each event.
        mListener?.onMatrixUpdating(imageMatrix)
        handleTouchFishEye(event)
    }

    fun getTransformationMatrix(): Matrix {
        return imageMatrix
    }

    fun updateListenerForMatrixChange(leftBorderCoordinate: Float, topBorderCoordinate: Float, rightBorderCoordinate: Float, bottomBorderCoordinate: Float) {
        // For fisheye the rect comes from the renderer's projected view matrix and the offset is
        // zero. Otherwise the offset uses the translation left in index by the last handleTouch.
        if (mAMPGLRender.isFisheye()) {

            val currentMatrix = mAMPGLRender.getMProjectedViewMatrix()

            val contentRect = AMPUtil.computeFishEyeVisibleRect(currentMatrix)
            mListener?.onMatrixUpdated(mScale, contentRect, PointF())
        } else {
            val horizontalOverflow = abs(index[2])
            val containerOverflow = (((containerSize.x - mWidth) / 2))

            val contentOffset = PointF(horizontalOverflow - containerOverflow,
                    abs(index[5]) - (containerSize.y - mHeight) / 2)
            val contentRect = RectF(leftBorderCoordinate, topBorderCoordinate, rightBorderCoordinate, bottomBorderCoordinate)
            mListener?.onMatrixUpdated(mScale, contentRect, contentOffset)
        }
    }

    /**
     * Fisheye returns the projected visible rect. Otherwise it returns the same centred rect that
     * handleTouch computes.
     */
    fun getContentRect(): RectF? {
        if (mAMPGLRender.isFisheye()) {
            return AMPUtil.computeFishEyeVisibleRect(mAMPGLRender.getMProjectedViewMatrix())
        } else {
            currentMatrix.getValues(index)
            val topY: Float = if (containerSize.y > mHeight * mScale) {
                (containerSize.y - mHeight * mScale) / 2
            } else {
                0F
            }
            val bottomY = topY + mHeight * mScale

            val leftX: Float = if (containerSize.x > mWidth * mScale) {
                (containerSize.x - mWidth * mScale) / 2
            } else {
                0F
            }
            val rightX = leftX + mWidth * mScale

            return RectF(leftX, topY, rightX, bottomY)
        }
    }

    /**
     * Unlike handleTouch, this reads the translation from currentMatrix.
     */
    fun getContentOffset(): PointF? {
        if (mAMPGLRender.isFisheye()) {
            return PointF()
        } else {
            currentMatrix.getValues(index)
            val x = index[2]
            val y = index[5]

            val horizontalOverflow = abs(x)
            val containerOverflow = (((containerSize.x - mWidth) / 2))

            return PointF(horizontalOverflow - containerOverflow,
                    abs(y) - (containerSize.y - mHeight) / 2)
        }
    }

    fun getScaleValue(): Float {
        return mScale
    }

    /**
     * A bitmap matching the view size is used as is. Any other is scaled to width 2^9 = 512
     * keeping its aspect ratio, for example 1920x1080 to 512x288. It is then converted to YUV
     * 4:2:2 and stored as the renderer snapshot under one fixed key. The scaled copy is recycled
     * after conversion, and the source too when recycle is true.
     */
    fun setImageBitmap(bitmap: Bitmap, recycle: Boolean = true) {
        val frame = AMPVideoFrame()
        val scaled = if (bitmap.getWidth() == width && bitmap.height == height) {
            bitmap
        } else {
            val size = 2.0.pow(9.0)
            val aspectRatio = bitmap.height.toFloat() / bitmap.getWidth()
            val height = aspectRatio * size
            Bitmap
                    .createScaledBitmap(bitmap, size.toInt(), height.toInt(), true)
        }

        val yuv = AMPUtil.argbToYuv422(scaled)

        if (scaled != bitmap) scaled.recycle()

        frame.width = scaled.getWidth()
        frame.height = scaled.height
        if (recycle) bitmap.recycle()

        frame.data = yuv

        mAMPGLRender.addSnapshot("snapshot", frame)
    }

    fun removeBitmap() {
        mAMPGLRender.removeSnapshots()
    }

    override fun reloadView(frames: Map<String, AMPVideoFrame>, streams: Map<String, AMPVideoStream>, drawOrders: List<String>, replaceCurrent: Boolean) {
        mAMPGLRender.reloadView(frames, streams, drawOrders, replaceCurrent)
    }

    //methods through which the view is updated
    override fun reloadView(bitmap: Bitmap, width: Int, height: Int) {
        mAMPGLRender.reloadView(bitmap, width, height)
    }

    override fun updatePerspective(perspective: AMPCameraPerspective) {
        mAMPGLRender.setPerspective(perspective)
    }

    fun setupMatrix(scaleX: Float, scaleY: Float) {
        mAMPGLRender.setupMatrix(scaleX, scaleY)
    }

    /**
     * Looks up the platform status bar height dimen and subtracts it from the default display
     * size.
     */
    private fun configureContainerSize(): PointF {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val result = context.resources.getDimensionPixelSize(resourceId)
        val activity = context as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        size.y -= result
        return PointF(size.x.toFloat(), size.y.toFloat())
    }

    /**
     * A factor above 1 lowers the renderer zoom by zoomDamper and a factor below 1 raises it, so
     * five zoom-in callbacks lower it by 0.15.
     */
    private fun handleScaleFishEye(scaleFactor: Float) {
        if (scaleFactor != 1F) {
            if (scaleFactor > 1.0f) {
                //zoom in
                mAMPGLRender.setMZoom(mAMPGLRender.getMZoom() - zoomDamper)
            } else {
                //zoom out
                mAMPGLRender.setMZoom(mAMPGLRender.getMZoom() + zoomDamper)
            }
        }
    }

    /**
     * Reads the renderer's current X, Y and Z angles as one value.
     */
    fun getFisheyeAngle(): Triple<Float, Float, Float> {
        val x = mAMPGLRender.getMXAngle()
        val y = mAMPGLRender.getMYAngle()
        val z = mAMPGLRender.getMZAngle()
        return Triple(x, y, z)
    }

    fun getFisheyeZoom(): Float {
        return mAMPGLRender.getMZoom()
    }

    /**
     * The degrees from angleBetweenLines are added to the renderer Z angle only while
     * allowZRotation is true.
     */
    fun addRotationAngle(rotation: Float) {
        if (allowZRotation) {
            mAMPGLRender.setMZAngle(mAMPGLRender.getMZAngle() + rotation)
        }
    }

    /**
     * onMatrixUpdating fires on each touch event handled while pan and zoom are enabled.
     * onMatrixUpdated fires when a finger lifts.
     */
    interface AMPGlSurfaceViewInteractionListener {
        /**
         * Called when a gesture ends, with the resulting scale, visible content rect and content offset
         */
        fun onMatrixUpdated(scale: Float, contentRect: RectF, contentOffset: PointF)

        /**
         * Return the matrix that should be used to adjust content displayed on top of the video display surface
         */
        fun onMatrixUpdating(matrix: Matrix)

        /**
         * Called when the surface is tapped once
         */
        fun onSingleTap()
    }
}
