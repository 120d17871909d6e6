/*
 * Header row of an expandable camera group that shows the site name, an arrow and a divider, and
 * animates the arrow and divider when the group is toggled. bind sets the look for a given state
 * and resets the stored arrow angle. onExpansionToggled then animates relative to that angle, so
 * bind has to run before any toggle for the angles to line up.
 */
package com.obtetra.acc_mobile.adapters;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetra.acc_mobile.R;

public class SiteCameraParentViewHolder extends CameraParentViewHolder {

    private TextView mSiteName;
    private ImageView mArrow;
    private View mDivider;
    /**
     * Arrow's X rotation in degrees as left by the last toggle; each toggle moves it by 180.
     */
    private float mRotationAngel = 0;

    private static int ROTATION_ANGLE = 180;
    private static long ANIMATION_DURATION = 300;
    private static String PROPERTY_ROTATION = "rotationX";
    private static String PROPERTY_ALPHA = "alpha";

    public SiteCameraParentViewHolder(View itemView) {
        super(itemView);

        mSiteName = (TextView) itemView.findViewById(R.id.camera_group_title);
        mArrow = (ImageView) itemView.findViewById(R.id.arrow);
        mDivider = itemView.findViewById(R.id.divider);;
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);

        if (expanded) {
            // From a stored 0, a true flag animates the arrow from 0 to -180 and fades the divider
            // in, and the stored angle becomes -180.
            animateView(mArrow, PROPERTY_ROTATION, mRotationAngel, mRotationAngel - ROTATION_ANGLE, ANIMATION_DURATION);
            animateView(mDivider, PROPERTY_ALPHA, 0, 1, ANIMATION_DURATION);
            mArrow.setRotationX(mRotationAngel - ROTATION_ANGLE);
            mRotationAngel -= ROTATION_ANGLE;
        }
        else {
            // A false flag after that animates from -180 back to 0, fades the divider out and
            // stores 0 again.
            animateView(mArrow, PROPERTY_ROTATION, mRotationAngel, mRotationAngel + ROTATION_ANGLE, ANIMATION_DURATION);
            animateView(mDivider, PROPERTY_ALPHA, 1, 0, ANIMATION_DURATION);
            mArrow.setRotationX(mRotationAngel - ROTATION_ANGLE);
            mRotationAngel += ROTATION_ANGLE;
        }
    }

    private void animateView(View viewToAnimate, String property, float from, float to, long duration) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(viewToAnimate, property, from, to);
        animation.setDuration(duration);
        animation.start();
    }

    public void bind(String siteName, boolean isExpanded) {
        // The open or closed arrow comes from the icon resource rather than from rotation, so the
        // rotation and the stored angle both go back to 0.
        mArrow.setRotationX(0);
        float rotateWhenNPressedTimes = 0;
        float alpha = 0;
        if(isExpanded){
            rotateWhenNPressedTimes = 0;
            mArrow.setImageResource(R.drawable.ic_expanded);
            alpha = 0;
        }
        else{
            rotateWhenNPressedTimes = 0;
            mArrow.setImageResource(R.drawable.ic_expand);
            alpha = 1;
        }
        mRotationAngel = rotateWhenNPressedTimes;

        mSiteName.setText(siteName);
        mDivider.setAlpha(alpha);
    }
}
