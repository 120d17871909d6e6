/*
 * Draws the day cells of a month grid for the calendar library's MonthView, and draws only days of
 * the currently shown month. Text is drawn in onDrawText, the scheme underline in onDrawScheme,
 * and the selected background in onDrawSelected. The base class supplies the shared paints, cell
 * size and text baseline. Days later than the current instant are drawn in a gray bold paint,
 * while selected and scheme days use the library's paints.
 */
package com.obtetra.acc_mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;

import org.joda.time.DateTime;

public class ACCMonthView extends MonthView {

    private Paint mDisabledDatePaint;
    /**
     * Inset in pixels on each side of the selected-cell rectangle, so neighbouring selected cells
     * do not touch.
     */
    private int mPadding = 3;

    public ACCMonthView(Context context) {
        super(context);
    }

    /**
     * The underline is 60 px wide and centered on the cell; with x = 0 and width 100 it runs from
     * 20 to 80.
     */
    private int getStartX(int x, int width) {
        return x + width / 2 - 30;
    }

    private int getEndX(int x, int width) {
        return x + width / 2 + 30;
    }

    @Override
    protected void onLoopStart(int x, int y) {

    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {

        if (!calendar.isCurrentMonth()) {
            return false;
        }
        // Stroke width is set on every call because mSchemePaint is shared with onDrawScheme.
        mSchemePaint.setStrokeWidth(5);
        if (calendar.hasScheme()) {
            // The scheme line sits 10 px below the text baseline of the cell.
            int py = (int) mTextBaseLine + y + 10;
            canvas.drawRect(x + mPadding, y + mPadding, x + mItemWidth - mPadding, y + mItemHeight - mPadding, mSelectedPaint);

            mSchemePaint.setColor(calendar.getSchemeColor());
            canvas.drawLine(getStartX(x, mItemWidth), py, getEndX(x, mItemWidth), py, mSchemePaint);

        } else {
            canvas.drawRect(x + mPadding, y + mPadding, x + mItemWidth - mPadding, y + mItemHeight - mPadding, mSelectedPaint);
        }
        // Returning false keeps the base class from calling onDrawScheme for this cell, which is
        // why the scheme branch above draws the underline itself.
        return false;
    }


    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        if (!calendar.isCurrentMonth()) {
            return;
        }
        mSchemePaint.setStrokeWidth(5);
        int py = y + (int) mTextBaseLine + 10;
        canvas.drawLine(getStartX(x, mItemWidth), py, getEndX(x, mItemWidth), py, mSchemePaint);

    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        // Created lazily on the first draw so it can copy the text size from mCurDayTextPaint,
        // which the base class configures.
        if (mDisabledDatePaint == null) {
            mDisabledDatePaint = new Paint();
            mDisabledDatePaint.setAntiAlias(true);
            mDisabledDatePaint.setTextAlign(Paint.Align.CENTER);
            mDisabledDatePaint.setColor(Color.GRAY);
            mDisabledDatePaint.setFakeBoldText(true);
            mDisabledDatePaint.setTextSize(mCurDayTextPaint.getTextSize());
        }

        final float baselineY = mTextBaseLine + y;
        int cx = x + mItemWidth / 2;

        if (!calendar.isCurrentMonth()) {
            return;
        }

        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    baselineY,
                    mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);

        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    isFutrueDate(calendar) ? mDisabledDatePaint : mCurMonthTextPaint);
        }
    }

    /**
     * Compares the day's epoch milliseconds with the current instant from Joda-Time; any later
     * instant counts as future.
     */
    private boolean isFutrueDate(Calendar calendar) {
        return calendar.getTimeInMillis() > (new DateTime().getMillis());
    }
}
