/*
 * Pans and zooms a TextureView by changing its transform matrix in response to touches on a
 * separate container view. setContainer attaches a touch listener that sends events first to a tap
 * detector, then to a pinch-scale detector and a drag handler. The pinch handler keeps the scale
 * in mSaveScale within the min and max scale, and derives mRight and mBottom, the largest allowed
 * pan distances. The drag handler uses those values to keep the translation inside the scaled
 * content. updateVideoDimensions and setListener must be called before touches arrive: the sizes
 * start at zero and the listener is called without a null check.
 */
package com.obtetra.acc_mobile.commons.stream;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

public class PanZoomVideoView extends TextureView
{

  public interface PanZoomVideoViewInteractionListener
  {

    void onVideoViewClick();

    void onZoomChanges(float zoomFactor);

    void onViewUpdate();
  }

  private static final String SAVE_INSTANCE_KEY = "saveStateKey";
  private static final String MIN_SCALE_KEY = "minScale";
  private static final String MAX_SCALE_KEY = "maxScale";
  // Touch modes used for pan and zoom
  private static final int NONE = 0;
  private static final int DRAG = 1;
  private static final int ZOOM = 2;

  private Context mContext;
  private Matrix mMatrix;

  private PointF mPreviousPoint;
  private PointF mCurrentPoint;

  /**
   * Total zoom built up across pinches: 1 is unzoomed and 2 is double size.
   */
  private float mSaveScale;
  private float mHeight;
  private float mWidth;
  private float mMinScale;
  private float mMaxScale;
  /**
   * How far the scaled content extends past the right and bottom edges, which is the largest
   * negative translation allowed. Example: width 1000 at scale 2 gives mRight = 1000, so the x
   * translation stays between -1000 and 0.
   */
  private float mRight;
  private float mBottom;
  /**
   * Scratch array of 9 values that Matrix.getValues fills, reused to avoid allocating on every
   * touch.
   */
  private float[] mIndex;
  private int mMode = NONE;
  private PanZoomVideoViewInteractionListener mListener;
  private boolean isPanZoomEnabled;

  public PanZoomVideoView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    commonInit(context);
  }

  public PanZoomVideoView(Context context)
  {
    super(context);
    commonInit(context);
  }

  public PanZoomVideoView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    commonInit(context);
  }

  public void setMinScale(float minScale)
  {
    // A minimum below 1 or above the current maximum is ignored and the old value kept.
    if (!(minScale < 1) && !(minScale > mMaxScale))
    {
      this.mMinScale = minScale;
    }
  }

  public void setMaxScale(float maxScale)
  {
    // A maximum below 1 or below the current minimum is ignored.
    if (!(maxScale < 1) && !(maxScale < mMinScale))
    {
      this.mMaxScale = maxScale;
    }
  }

  public void setAllowPanAndZoom(boolean isEnable)
  {
    this.isPanZoomEnabled = isEnable;
  }

  /**
   * These sizes drive the zoom centre and the pan limits; while they are zero, the limits are zero
   * too.
   */
  public void updateVideoDimensions(int width, int height)
  {
    mWidth = width;
    mHeight = height;
  }

  public void setContainer(View view)
  {
    // Touches are taken from the given container, not from this view, so the gestures work
    // wherever the container receives input.
    view.setOnTouchListener(new PanZoomOnTouchListener(mContext, new PanZoomVideoViewOnClickListener()));
  }

  public void setListener(PanZoomVideoViewInteractionListener listener)
  {
    this.mListener = listener;
  }

  /**
   * get current transformation matrix
   *
   * @return the mMatrix
   */
  public Matrix getTransformationMatrix()
  {
    // Returns the live matrix, so changes made by the caller show up at the next setTransform.
    return mMatrix;
  }

  private void commonInit(Context context)
  {
    this.mContext = context;
    mMatrix = new Matrix();
    mPreviousPoint = new PointF();
    mCurrentPoint = new PointF();
    mIndex = new float[9];
    mMinScale = 1.0f;
    mMaxScale = 5.0f;
    mSaveScale = 1.0f;
    isPanZoomEnabled = true;
  }

  /**
   * A single tap is reported to the listener.
   */
  private class PanZoomVideoViewOnClickListener extends GestureDetector.SimpleOnGestureListener
  {

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
      mListener.onVideoViewClick();
      return true;
    }
  }

  private class PanZoomOnTouchListener implements OnTouchListener
  {
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public PanZoomOnTouchListener(Context context,
        GestureDetector.SimpleOnGestureListener clickListener)
    {
      mGestureDetector = new GestureDetector(context,clickListener);
      mScaleDetector = new ScaleGestureDetector(context, new PanZoomOnScaleListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent)
    {
      // A tap the detector reports as handled is consumed here and skips pan and zoom for that
      // event.
      if(mGestureDetector.onTouchEvent(motionEvent))
      {
        return true;
      }
      // When pan and zoom are disabled, events are still consumed but the matrix is left
      // unchanged.
      if (isPanZoomEnabled)
      {
        // The scale detector runs first, so a pinch may already have changed mMatrix and the pan
        // limits before the translation is read below.
        mScaleDetector.onTouchEvent(motionEvent);

        mMatrix.getValues(mIndex);
        float transX = mIndex[Matrix.MTRANS_X];
        float transY = mIndex[Matrix.MTRANS_Y];

        PointF current = new PointF(motionEvent.getX(), motionEvent.getY());

        int action = motionEvent.getActionMasked();

        switch (action)
        {
          case MotionEvent.ACTION_DOWN:

            mPreviousPoint.set(motionEvent.getX(), motionEvent.getY());
            mCurrentPoint.set(mPreviousPoint);

            // One finger down starts a drag from this point.
            mMode = DRAG;
            break;

          case MotionEvent.ACTION_UP:
          {
            mMode = NONE;
            break;
          }

          case MotionEvent.ACTION_POINTER_UP:
            // Lifting either finger ends the gesture; panning does not resume until a new finger
            // goes down.
            mMode = NONE;
            break;

          // A second finger switches to zoom mode and resets the anchor to the first pointer's
          // position.
          case MotionEvent.ACTION_POINTER_DOWN:

            mPreviousPoint.set(motionEvent.getX(), motionEvent.getY());
            mCurrentPoint.set(mPreviousPoint);

            mMode = ZOOM;
            break;

          case MotionEvent.ACTION_MOVE:

            // A drag pans only when zoomed past the minimum. At scale 1 with a minimum of 1, a
            // one-finger drag does nothing, while movement in zoom mode always pans.
            if (mMode == ZOOM || (mMode == DRAG && mSaveScale > mMinScale))
            {
              float deltaX = current.x - mPreviousPoint.x;
              float deltaY = current.y - mPreviousPoint.y;
              float scaleWidth = mSaveScale * mWidth;
              float scaleHeight = mSaveScale * mHeight;
              // Content narrower than the view moves only vertically; the horizontal change is
              // dropped.
              if (scaleWidth < mWidth)
              {
                deltaX = 0;
                if (transY + deltaY > 0)
                {
                  deltaY = -transY;
                }
                else if (transY + deltaY < -mBottom)
                {
                  deltaY = -(transY + mBottom);
                }
              }
              else if (scaleHeight < mHeight)
              {
                if (transX + deltaX > 0)
                {
                  deltaX = -transX;
                }
                else if (transX + deltaX < -mRight)
                {
                  deltaX = -(transX + mRight);
                }
              }
              else
              {
                // Each delta is cut so the translation ends between -mRight and 0. Example: mRight
                // 1000, transX -950 and deltaX -100 give -1050, so deltaX becomes -50 and the
                // result is exactly -1000.
                if (transX + deltaX > 0)
                {
                  deltaX = -transX;
                }
                else if (transX + deltaX < -mRight)
                {
                  deltaX = -(transX + mRight);
                }

                if (transY + deltaY > 0)
                {
                  deltaY = -transY;
                }
                else if (transY + deltaY < -mBottom)
                {
                  deltaY = -(transY + mBottom);
                }
              }
              mMatrix.postTranslate(deltaX, deltaY);
              // The anchor moves only when a pan was applied, so a blocked drag measures from its
              // last applied point.
              mPreviousPoint.set(current.x, current.y);
            }
            break;
        }
        // Applied on every event, including ones that changed nothing, and the listener is told
        // each time.
        setTransform(mMatrix);
        invalidate();
        mListener.onViewUpdate();
      }
      return true;
    }
  }

  private class PanZoomOnScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
      float mScaleFactor = detector.getScaleFactor();
      float origScale = mSaveScale;
      // Scale factors multiply across scale events. Example: scale 4 times factor 1.5 gives 6,
      // above a maximum of 5, so the scale is set to 5 and the factor becomes 5 / 4 = 1.25 so the
      // matrix reaches exactly 5.
      mSaveScale *= mScaleFactor;
      if (mSaveScale > mMaxScale)
      {
        mSaveScale = mMaxScale;
        mScaleFactor = mMaxScale / origScale;
      }
      else if (mSaveScale < mMinScale)
      {
        mSaveScale = mMinScale;
        mScaleFactor = mMinScale / origScale;
      }

      // The pan limits are recomputed on every scale step so dragging always uses the current
      // zoom.
      mRight = mWidth * mSaveScale - mWidth;
      mBottom = mHeight * mSaveScale - mHeight;
      if (!(0 <= mWidth) && !(0 <= mHeight))
      {
        mMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
        mMatrix.getValues(mIndex);
        float transX = mIndex[Matrix.MTRANS_X];
        float transY = mIndex[Matrix.MTRANS_Y];

        // Zooming in cannot expose an edge, so the translation is pulled back only after zooming
        // out.
        if (mScaleFactor < 1)
        {
          if (transX < -mRight)
          {
            mMatrix.postTranslate(-(transX + mRight), 0);
          }
          else if (transX > 0)
          {
            mMatrix.postTranslate(-transX, 0);
          }
          if (transY < -mBottom)
          {
            mMatrix.postTranslate(0, -(transY + mBottom));
          }
          else if (transY > 0)
          {
            mMatrix.postTranslate(0, -transY);
          }
        }
      }
      else
      {
        // Scales about the centre of the stored video size, not about the pinch focus point.
        mMatrix.postScale(mScaleFactor, mScaleFactor, mWidth / 2, mHeight / 2);

        // After zooming out, the translation is pulled back within bounds: vertically when the
        // width is positive, otherwise horizontally.
        if (mScaleFactor < 1)
        {
          mMatrix.getValues(mIndex);
          float transX = mIndex[Matrix.MTRANS_X];
          float transY = mIndex[Matrix.MTRANS_Y];
          if (0 < mWidth)
          {
            if (transY < -mBottom)
            {
              mMatrix.postTranslate(0, -(transY + mBottom));
            }
            else if (transY > 0)
            {
              mMatrix.postTranslate(0, -transY);
            }
          }
          else
          {
            if (transX < -mRight)
            {
              mMatrix.postTranslate(-(transX + mRight), 0);
            }
            else if (transX > 0)
            {
              mMatrix.postTranslate(-transX, 0);
            }
          }
        }
      }
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
      // Entering zoom mode lets two-finger movement pan even at the minimum scale; returning true
      // keeps the detector sending events.
      mMode = ZOOM;
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
      super.onScaleEnd(detector);
      // The final zoom is reported once, when the pinch ends, not on every step.
      mListener.onZoomChanges(mSaveScale);
    }
  }
}
