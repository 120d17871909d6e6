// Stand-in for com.wang.avi.AVLoadingIndicatorView (com.wang.avi:library, never served by a
// reachable registry). The project only inflates it and sets its visibility and background, which
// View does; no indicator animation is drawn.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    /**
     * This stub ignores the indicator's XML attributes, such as its name and colour.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
