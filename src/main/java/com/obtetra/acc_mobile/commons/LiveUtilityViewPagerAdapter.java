/*
 * Pager adapter that inflates one utility panel per page from a list of layout ids. It hands each
 * new panel to the listener for its kind: intercom, PTZ or microphone. Pages are added to the
 * pager's container when created and removed when destroyed, and the inflated root itself serves
 * as the page key.
 */
package com.obtetra.acc_mobile.commons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.audio.MicrophoneUtilityView;
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler;

import java.util.ArrayList;

class LiveUtilityViewPagerAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * layouts and titles are parallel lists; titles needs at least as many entries as layouts,
     * because getPageTitle indexes it by the same position.
     */
    private ArrayList<Integer> layouts;
    private ArrayList<String> titles;

    private ResponseHandler.Listener<IntercomUtilityView> intercomListener;
    private ResponseHandler.Listener<MicrophoneUtilityView> micUtilListener;
    private ResponseHandler.Listener<View> ptzUtilListener;

    public LiveUtilityViewPagerAdapter(Context context, ArrayList<Integer> layouts,
                                       ArrayList<String> titles,
                                       ResponseHandler.Listener<IntercomUtilityView> intercomListener,
                                       ResponseHandler.Listener<MicrophoneUtilityView> micUtilListener,
                                       ResponseHandler.Listener<View> ptzUtilListener) {
        mContext = context;
        this.layouts = layouts;
        this.titles = titles;
        this.intercomListener = intercomListener;
        this.micUtilListener = micUtilListener;
        this.ptzUtilListener = ptzUtilListener;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without attaching, so the root can be inspected first and then added once
        // below.
        ViewGroup layout = (ViewGroup) inflater.inflate(layouts.get(position), collection, false);

        // Add listener for each utility type
        if (R.id.view_live_utility_intercom == layout.getId()) {
            intercomListener.onResponse((IntercomUtilityView) layout.getChildAt(0));
        }
        else if (R.id.view_live_utility_ptz == layout.getId()) {
            ptzUtilListener.onResponse(layout);
        }
        else {
            // Any other root id, including one from a newly added layout, is treated as a
            // microphone panel, and its first child is cast to MicrophoneUtilityView.
            micUtilListener.onResponse((MicrophoneUtilityView)layout.getChildAt(0));
        }

        collection.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return layouts.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity works because instantiateItem returns the inflated view itself as the page key.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
