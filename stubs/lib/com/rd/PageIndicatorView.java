// Stand-in for com.rd.PageIndicatorView (com.romandanylyk:pageindicatorview, never served by a
// reachable registry): a row of dots, one per page, the selected one in its own colour. It follows
// a ViewPager's selected page and, with dynamic count, the adapter's page count.
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private float mPadding;
    private int mUnselectedColor = Color.LTGRAY;
    private int mSelectedColor = Color.WHITE;
    private boolean mDynamicCount;
    private int mCount;
    private int mSelection;
    private ViewPager mViewPager;

    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mDynamicCount && mViewPager != null && mViewPager.getAdapter() != null) {
                setCount(mViewPager.getAdapter().getCount());
            }
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub reads none of the library's piv_ XML attributes, such as radius, colours,
        // count, dynamic count or the bound ViewPager, so they take effect only through the
        // setters.
        float density = getResources().getDisplayMetrics().density;
        mRadius = 6 * density;
        mPadding = 8 * density;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelection(position);
            }
        });
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().registerDataSetObserver(mAdapterObserver);
            setCount(viewPager.getAdapter().getCount());
        }
        setSelection(viewPager.getCurrentItem());
    }

    public void setRadius(float radiusPx) {
        mRadius = radiusPx;
        requestLayout();
    }

    public void setPadding(float paddingPx) {
        mPadding = paddingPx;
        requestLayout();
    }

    public void setUnselectedColor(int color) {
        mUnselectedColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    /** With dynamic count the count follows the ViewPager adapter's data set changes. */
    public void setDynamicCount(boolean dynamicCount) {
        mDynamicCount = dynamicCount;
    }

    public void setCount(int count) {
        if (count < 0 || count == mCount) {
            return;
        }
        mCount = count;
        if (mSelection >= count) {
            mSelection = Math.max(0, count - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return mCount;
    }

    public void setSelection(int position) {
        if (position < 0 || position >= mCount) {
            return;
        }
        mSelection = position;
        invalidate();
    }

    public int getSelection() {
        return mSelection;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(mCount * 2 * mRadius + Math.max(0, mCount - 1) * mPadding) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = mCount * 2 * mRadius + Math.max(0, mCount - 1) * mPadding;
        float x = (getWidth() - total) / 2 + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mSelection ? mSelectedColor : mUnselectedColor);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mPadding;
        }
    }
}
