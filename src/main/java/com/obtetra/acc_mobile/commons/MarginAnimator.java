/*
 * Animates one margin of a view inside a ConstraintLayout toward a target value, as a standard
 * Animation run by that view. animateToMargin stores the target and starts the animation. On each
 * frame, applyTransformation reads the view's layout params, moves the chosen margin and writes
 * the params back.
 */
package com.obtetra.acc_mobile.commons;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.constraintlayout.widget.ConstraintLayout;

public class MarginAnimator extends Animation {
    public enum MarginAnimatorType {
        LEFT_MARGIN,
        RIGHT_MARGIN,
        TOP_MARGIN,
        BOTTOM_MARGIN
    }

    private View mView;
    private float mMargin;
    private MarginAnimatorType mType;

    public MarginAnimator(View view, MarginAnimatorType type) {
        mView = view;
        mType = type;
        mMargin = 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The view's layout params must be ConstraintLayout.LayoutParams or this cast throws.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mView.getLayoutParams();

        configureAnimatedLayoutParams(layoutParams, interpolatedTime);

        mView.setLayoutParams(layoutParams);
    }

    // Animate the view and fill the given number in whatever type (LEFT/RIGHT/TOP/BOTTOM) of margin this class is holding
    public void animateToMargin(float margin) {
        mMargin = margin;
        mView.startAnimation(this);
    }

    // Helper method to get the correct layout param and update it for that one
    private void configureAnimatedLayoutParams(ConstraintLayout.LayoutParams layoutParams, float interpolatedTime) {
        switch (mType) {
            case LEFT_MARGIN:
                // Each frame moves the current margin by the fraction interpolatedTime of the
                // remaining gap, not of the original one. Going from 0 to 100, t=0.5 gives 50,
                // then t=0.6 gives 50+50*0.6=80; at t=1 it lands on the target, truncated to an
                // int.
                layoutParams.leftMargin = (int)(layoutParams.leftMargin + ((mMargin - layoutParams.leftMargin) * interpolatedTime));
                break;
            case RIGHT_MARGIN:
                layoutParams.rightMargin = (int)(layoutParams.rightMargin + ((mMargin - layoutParams.rightMargin) * interpolatedTime));
                break;
            case TOP_MARGIN:
                layoutParams.topMargin = (int)(layoutParams.topMargin + ((mMargin - layoutParams.topMargin) * interpolatedTime));
                break;
            case BOTTOM_MARGIN:
                layoutParams.bottomMargin = (int)(layoutParams.bottomMargin + ((mMargin - layoutParams.bottomMargin) * interpolatedTime));
                break;
        }
    }
}
