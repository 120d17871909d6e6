/*
 * Draws a small preview of an SVLayout as a custom View. Each cell gets an outline, the cell
 * currently on display gets a semi-transparent fill, and cells listed as search results get a
 * second fill on top. drawIcon supplies the layout, the displayed cell id and the result ids, then
 * schedules a redraw; onDraw draws nothing until a layout has been given. Cell rectangles come
 * from the view's measured size minus the divider strokes, scaled by each cell's fractional size
 * times the grid's column or row count. Colors and stroke width are read from resources in
 * commonInit, which every constructor calls.
 */
package com.obtetra.acc_mobile.data.objects.SavedView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obtetra.acc_mobile.R;

import java.util.ArrayList;

public class SVLayoutIcon extends View {

    /**
     * Sentinel display ids: NONE highlights no cell and ALL fills every cell; SVLayout ids start
     * at 0, so neither can match a real cell.
     */
    public static int DISPLAY_CELL_INDEX_NONE = -1;
    public static int DISPLAY_CELL_INDEX_ALL = -2;

    private int mDisplayCellColor;
    private int mSearchResultCellsColor;

    private int mBorderColor;
    private float mStrokeWidth;

    /**
     * One Paint is shared by all three drawing passes, each of which sets style and color again
     * before drawing.
     */
    private Paint mPaint;
    private SVLayout mSVLayout;
    private Integer mDisplayCellId;
    private ArrayList<Integer> mSearchResultCellsId;

    public SVLayoutIcon(Context context) {
        super(context);
        commonInit(context);
    }

    public SVLayoutIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public SVLayoutIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    public SVLayoutIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit(context);
    }

    private void commonInit(Context context) {
        mStrokeWidth = context.getResources().getDimension(R.dimen.listitem_sv_layout_icon_divider_width);
        mBorderColor = context.getResources().getColor(R.color.grey_utility);
        mDisplayCellColor = context.getResources().getColor(R.color.obtetra_blue_semi_transparent);
        mSearchResultCellsColor = context.getResources().getColor(R.color.highlight_yellow_semi_transparent);
        mDisplayCellId = DISPLAY_CELL_INDEX_NONE;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);

        mSearchResultCellsId = new ArrayList<>();
    }

    /**
     * Stores the arguments and calls postInvalidate, which may be called off the UI thread; the
     * result list is kept by reference, not copied.
     */
    public void drawIcon(SVLayout svLayout, Integer displayCellId, ArrayList<Integer> searchResultCellsId){
        mSVLayout = svLayout;
        mDisplayCellId = displayCellId;
        mSearchResultCellsId = searchResultCellsId;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mSVLayout != null) {
            // The measured width loses one stroke per divider including both outer edges (columns
            // + 1 strokes), and the rest is split evenly; e.g. 100 px wide, stroke 2 and 2 columns
            // give (100 - 6) / 2 = 47.
            float cellWidth = (getMeasuredWidth() - mStrokeWidth * (mSVLayout.getNumberOfColumn() + 1)) / mSVLayout.getNumberOfColumn();
            float cellHeight = (getMeasuredHeight() - mStrokeWidth * (mSVLayout.getNumberOfColumn() + 1)) / mSVLayout.getNumberOfRow();

            // Outlines come first, then the display fill, then the search fill, so a cell that is
            // both displayed and a search result shows the search color drawn over the display
            // color.
            drawCellBorder(canvas, mPaint, mSVLayout, cellWidth, cellHeight, mStrokeWidth, mBorderColor);
            drawCellFillDisplay(canvas, mPaint, mSVLayout, cellWidth, cellHeight, mStrokeWidth, mDisplayCellColor);
            drawCellFillSearchResult(canvas, mPaint, mSVLayout, cellWidth, cellHeight, mStrokeWidth, mSearchResultCellsColor);
        }
    }

    public int getNumberOfColumn(){
        if (mSVLayout != null){
            return mSVLayout.getNumberOfColumn();
        }
        return 0;
    }

    public int getNumberOfRow(){
        if (mSVLayout != null){
            return mSVLayout.getNumberOfRow();
        }
        return 0;
    }

    /**
     * Counts grid slots, rows times columns, so a five-panel layout reports 6 even though it holds
     * five cells.
     */
    public int getViewCount(){
        if (mSVLayout != null){
            return mSVLayout.getNumberOfColumn() * mSVLayout.getNumberOfRow();
        }
        return 0;
    }

    private void drawCellBorder(Canvas canvas, Paint p, SVLayout svLayout, float cellWidth, float cellHeight, float strokeWidth, int cellColor){
        for (SVLayoutCell cell : svLayout.getLayoutCell().values()) {
            p.setColor(cellColor);
            p.setStyle(Paint.Style.STROKE);
            // The outline is offset by half the stroke so the centered stroke starts at the cell's
            // top-left corner instead of spilling past it.
            float left = cell.getIndexColumn() * cellWidth + strokeWidth / 2;
            float top = cell.getIndexRow() * cellHeight + strokeWidth / 2;
            // Cell width fraction times column count gives how many grid columns the cell spans;
            // e.g. in the 3x2 portrait grid a normal cell is 0.5 * 2 = 1 column wide and the
            // spanning cell 1.0 * 2 = 2.
            float right = left + cell.getWidth() * cellWidth * svLayout.getNumberOfColumn();
            float bottom = top + cell.getHeight() * cellHeight * svLayout.getNumberOfRow();
            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRect(rect, p);
        }
    }

    private void drawCellFillDisplay(Canvas canvas, Paint p, SVLayout svLayout, float cellWidth, float cellHeight, float strokeWidth, int cellColor){
        boolean isDisplayAll = mDisplayCellId == DISPLAY_CELL_INDEX_ALL;
        for (SVLayoutCell cell : svLayout.getLayoutCell().values()) {
            boolean isValidId = cell.getId() != DISPLAY_CELL_INDEX_NONE;
            boolean isDisplay = cell.getId() == mDisplayCellId;

            // Since && binds tighter than ||, this reads as ALL, or a non-sentinel id equal to the
            // displayed one.
            if (isDisplayAll || isValidId && isDisplay ) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(cellColor);
                // The fill starts one full stroke in from the cell corner and its right and bottom
                // edges are pulled back by one stroke, so it meets the inner edges of the outline
                // drawn by drawCellBorder.
                float left = cell.getIndexColumn() * cellWidth + strokeWidth;
                float top = cell.getIndexRow() * cellHeight + strokeWidth;
                float right = left + cell.getWidth() * cellWidth * svLayout.getNumberOfColumn() - strokeWidth;
                float bottom = top + cell.getHeight() * cellHeight * svLayout.getNumberOfRow() - strokeWidth;
                RectF rect = new RectF(left, top, right, bottom);
                canvas.drawRect(rect, p);
            }
        }
    }

    private void drawCellFillSearchResult(Canvas canvas, Paint p, SVLayout svLayout, float cellWidth, float cellHeight, float strokeWidth, int cellColor){
        for (SVLayoutCell cell : svLayout.getLayoutCell().values()) {
            // An empty result list draws nothing; otherwise each cell is filled if its id appears
            // in the list.
            boolean hasSomethingToDisplay = mSearchResultCellsId.size() != 0;
            boolean isMatchedResult = mSearchResultCellsId.contains(cell.getId());
            if (hasSomethingToDisplay && isMatchedResult) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(cellColor);
                float left = cell.getIndexColumn() * cellWidth + strokeWidth;
                float top = cell.getIndexRow() * cellHeight + strokeWidth;
                float right = left + cell.getWidth() * cellWidth * svLayout.getNumberOfColumn() - strokeWidth;
                float bottom = top + cell.getHeight() * cellHeight * svLayout.getNumberOfRow() - strokeWidth;
                RectF rect = new RectF(left, top, right, bottom);
                canvas.drawRect(rect, p);
            }
        }
    }
}
