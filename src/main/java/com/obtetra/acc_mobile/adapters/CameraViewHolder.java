package com.obtetra.acc_mobile.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.utils.Util;
import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

/**
 * View holder pattern to bind data for the view.
 */
public class CameraViewHolder extends ChildViewHolder {
    /**
     * Stale cards are drawn at half opacity.
     */
    private static final float STALE_CARD_ALPHA = 0.5f;
    public TextView m_title;
    public TextView m_info;
    public TextView m_siteName;
    public TextView m_location;
    public ImageView m_image;
    public View mRootView;
    public RelativeLayout m_contentContainer;

    private int mHightlightColor;

    public CameraViewHolder(View itemView) {
        super(itemView);
        mRootView = itemView;
        m_contentContainer = itemView.findViewById(R.id.content_container);
        m_image = itemView.findViewById(R.id.card_camera_imageview_thumbnail);
        m_title = itemView.findViewById(R.id.card_camera_textview_title);
        m_info = itemView.findViewById(R.id.card_camera_textview_description);
        m_siteName = itemView.findViewById(R.id.card_camera_textview_site_name);
        m_location = itemView.findViewById(R.id.card_camera_textview_location);
        mHightlightColor = itemView.getResources().getColor(R.color.highlight_yellow);
    }

    /**
     * Bind values to the ui elements in the parent card view.
     *
     * @param title          The title of the card.
     * @param description    The description of the card.
     * @param site_Name      The site name of the card.
     * @param location       The location of the card.
     * @param isStaleCard    Whether the card is drawn faded.
     * @param searchConstraint the term that will makes up a portion of the searched string
     */
    public void bind(String title, String description, String site_Name, String location, boolean isStaleCard, String searchConstraint) {
        Context context = mRootView.getContext();

        // color the search string
        m_title.setText(Util.configureSpanableString(context, title, searchConstraint));
        m_info.setText(Util.configureSpanableString(context, description, searchConstraint));
        m_siteName.setText(Util.configureSpanableString(context, site_Name, searchConstraint));
        m_location.setText(Util.configureSpanableString(context, location, searchConstraint));

        configureBackground(isStaleCard);
    }

    public void configureBackground(boolean isStaleCard) {

        // Only the content container fades; the root view's alpha is left unchanged.
        float alpha = isStaleCard ? STALE_CARD_ALPHA : 1.0f;
        m_contentContainer.setAlpha(alpha);
    }

    public void clearAnimation() {
        m_image.clearAnimation();
    }

    public void clearThumbnail() {
        // The recycled card shows no image until a new bitmap is set.
        m_image.setImageDrawable(null);
    }
}
