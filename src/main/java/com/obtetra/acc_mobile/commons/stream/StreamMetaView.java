/*
 * Overlays detection boxes on an image view. Callers set the frame size with setDimension, then
 * pass normalized person and vehicle boxes to setBoxes, which scales them to frame pixels. onDraw
 * maps each stored box through the current matrix into view space. It strokes vehicles in blue and
 * persons in red. setBoxes does not request a redraw, so callers must invalidate, as clearSurface
 * does.
 */
package com.obtetra.acc_mobile.commons.stream;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

public class StreamMetaView extends AppCompatImageView
{
    private final static float BOX_STROKE_WIDTH = 3.5f;

    /**
     * Boxes in frame pixels, already scaled by setBoxes; each call replaces the list outright.
     */
    private ArrayList<RectF> mBoxesVehicle;
    private ArrayList<RectF> mBoxesPerson;
    private Paint mPaintBoxBlue;
    private Paint mPaintBoxYellow;
    private Paint mPaintBoxRed;
    /**
     * Maps frame-pixel boxes to view coordinates; it is identity until setMatrix stores the
     * caller's instance.
     */
    private Matrix mMatrix;
    private float mWidth;
    private float mHeight;

    public StreamMetaView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        commonInit();
    }

    public StreamMetaView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    public StreamMetaView(Context context)
    {
        super(context);
        commonInit();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if((mBoxesVehicle.size() == 0) && (mBoxesPerson.size() == 0)) {
            clearCanvas(canvas);
        }

        // Draw detected objects
        for (RectF box :
                 mBoxesVehicle) {
            // mapRect writes the bounds of the transformed box into mappedBox and leaves the
            // stored box unchanged; a scale-by-0.5 matrix turns left 320 into 160.
            RectF mappedBox = new RectF();
            mMatrix.mapRect(mappedBox, box);
            canvas.drawRect(mappedBox, mPaintBoxBlue);
        }

        for (RectF box :
                mBoxesPerson) {
            RectF mappedBox = new RectF();
            mMatrix.mapRect(mappedBox, box);
            canvas.drawRect(mappedBox, mPaintBoxRed);
        }
    }

    /**
     * Only later setBoxes calls use this size; boxes already stored are not rescaled.
     */
    public void setDimension(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Expects coordinates as fractions of the frame and scales the given RectF objects in place,
     * so the caller's lists change and passing the same objects again scales them twice. With
     * width 1280, left 0.25 becomes 320. Before setDimension, width and height are 0 and every box
     * collapses to zero. Persons come first, vehicles second.
     */
    public void setBoxes(ArrayList<RectF> box_p, ArrayList<RectF> box_v)
    {
        for (RectF box :
                box_v) {
            box.left = mWidth * box.left;
            box.top = mHeight * box.top;
            box.right = mWidth * box.right;
            box.bottom = mHeight * box.bottom;
        }

        for (RectF box :
                box_p) {
            box.left = mWidth * box.left;
            box.top = mHeight * box.top;
            box.right = mWidth * box.right;
            box.bottom = mHeight * box.bottom;
        }

        mBoxesPerson = box_p;
        mBoxesVehicle = box_v;
    }

    public void setMatrix(Matrix matrix)
    {
        mMatrix = matrix;
    }

    public void clearSurface()
    {
        setBoxes(new ArrayList<>(), new ArrayList<>());

        // postInvalidate queues a redraw and may be called off the UI thread.
        postInvalidate();
    }

    private void commonInit()
    {
        mWidth = 0;
        mHeight = 0;

        // Default matrix
        mMatrix = new Matrix();

        //
        // Determine the colors for the respective bounding box model
        //
        mPaintBoxRed = new Paint();
        mPaintBoxRed.setColor(Color.RED);
        mPaintBoxRed.setStrokeWidth(BOX_STROKE_WIDTH);
        mPaintBoxRed.setStyle(Paint.Style.STROKE);

        mPaintBoxBlue = new Paint();
        mPaintBoxBlue.setColor(Color.BLUE);
        mPaintBoxBlue.setStrokeWidth(BOX_STROKE_WIDTH);
        mPaintBoxBlue.setStyle(Paint.Style.STROKE);

        mPaintBoxYellow = new Paint();
        mPaintBoxYellow.setColor(Color.YELLOW);
        mPaintBoxYellow.setStrokeWidth(BOX_STROKE_WIDTH);
        mPaintBoxYellow.setStyle(Paint.Style.STROKE);

        mBoxesPerson = new ArrayList<>();
        mBoxesVehicle = new ArrayList<>();
    }

    private void clearCanvas(Canvas canvas)
    {
        RectF box = new RectF(0, 0, 0, 0);
        canvas.drawRect(box, mPaintBoxRed);
    }
}
