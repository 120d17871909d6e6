/*
 * Shows the cameras linked to one alarm as a two-column grid of thumbnails, each captured from
 * recordings at the alarm's activation time. The arguments carry the activation time, alarm id and
 * site id; onCreate reads them and builds the adapter and image cache, and onCreateView then wires
 * the RecyclerView and fills the adapter from the alarm held by MainController. The adapter, view
 * holders and grid decoration share the fragment's card size, layout manager and LruCache, whose
 * keys are the site's server gid followed by the camera id. Each holder shows a cached bitmap or
 * requests a snapshot asynchronously and caches it. A tap opens CameraStreamActivity on the
 * recording window around the alarm, and the cache is emptied on detach.
 */
package com.obtetra.acc_mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.gid.GidAlarm;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Alarm;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Fragment responsible for displaying alarm information with thumbnails of associated cameras
 */
public class AlertDetailFragment extends Fragment {
    private static final String KEY_ACTIVATION_TIME = "activation_time";
    private static final String KEY_ALARM_ID = "alarm_id";
    private static final String KEY_SITE_ID = "site_id";
    private static final String KEY_CAMERA_ID = "camera_id";
    private RecyclerView mRecyclerView;
    private CameraThumbnailListAdapter mCameraThumbnailListAdapter;
    private LruCache<String, Bitmap> mImageCache;
    private LogUtils mLogger;
    /**
     * Read from the arguments in onCreate; stays null if the fragment was created without
     * arguments.
     */
    private String mActivationTime;
    private String mAlarmid;
    private String mSiteId;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Card size in pixels, shared with the adapter; zero on both means not yet measured, so the
     * next onCreateViewHolder measures it again.
     */
    private int mCardWidth;
    private int mCardHeight;

    /**
     * The serverGid argument is stored under the site key and later becomes mSiteId, which is
     * wrapped in a GidSite to look up the alarm.
     */
    public static AlertDetailFragment newInstance(String activationTime, String alarmId, String serverGid) {
        AlertDetailFragment alertDetailFragment = new AlertDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ACTIVATION_TIME, activationTime);
        args.putString(KEY_ALARM_ID, alarmId);
        args.putString(KEY_SITE_ID, serverGid);
        alertDetailFragment.setArguments(args);
        return alertDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mActivationTime = getArguments().getString(KEY_ACTIVATION_TIME);
            mAlarmid = getArguments().getString(KEY_ALARM_ID);
            mSiteId = getArguments().getString(KEY_SITE_ID);
        }
        // Must run here, before onCreateView, because configureRecyclerView reads the adapter's
        // padding and the holders read the cache; the adapter's own init calls getResources, which
        // needs the fragment attached, as it is by onCreate.
        commonInit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Guards against a detach before onCreate has created the cache.
        if (mImageCache != null) {
            mImageCache.evictAll();
        }
    }

    private void commonInit() {
        mCameraThumbnailListAdapter = new CameraThumbnailListAdapter();
        mImageCache = Util.configureImageCache();
        mLogger = LogUtils.getLogger(getClass());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alert_detail, container, false);
        mRecyclerView = v.findViewById(R.id.fragment_alert_detail_recyclerview);
        configureRecyclerView(mRecyclerView);
        return v;
    }

    /**
     * A new layout manager is created for each view, since one stays attached to the previous
     * view; the adapter's card size is cleared so it is measured again against this view's width.
     */
    private void configureRecyclerView(RecyclerView recyclerView) {
        // The decoration is given the same padding that configureCardSize subtracts, so cards and
        // gaps together fill the width exactly.
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(mCameraThumbnailListAdapter.getItemPadding()));
        recyclerView.setHasFixedSize(true);
        mGridLayoutManager = new GridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.setAdapter(mCameraThumbnailListAdapter);
        // The adapter outlives the view, so without this reset a card size measured against an
        // earlier, possibly different width would be reused.
        mCameraThumbnailListAdapter.reset();
        GidSite gidSite = new GidSite(mSiteId);
        GidAlarm gidAlarm = new GidAlarm(gidSite, mAlarmid);
        // The alarm is looked up fresh each time the view is built; if it is not found, the
        // adapter keeps whatever list it already had, which is empty on first creation.
        Alarm alarm = MainController.Companion.getInstance().getAlarm(gidAlarm);
        if (alarm != null) {
            mCameraThumbnailListAdapter.updateThumbnails(alarm.getGidAlarm().getServerGid(), alarm.getAlarmInfo().getAssociateCameras());
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mImageCache.get(key);
    }

    /**
     * Only the first bitmap stored under a key is kept; later puts for the same key are ignored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mImageCache.put(key, bitmap);
        }
    }

    /**
     * Adapter responsible for displaying thumbnail inside the AlertDetailFragment
     */
    class CameraThumbnailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Camera ids in grid order; position in this list is the adapter position.
         */
        private ArrayList<String> mCameraId;
        private GidSite mGidSite;
        private int mItemPadding;

        public CameraThumbnailListAdapter() {
            commonInit();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_camera_thumbnail, parent, false);
            // The card size is measured lazily on the first holder created after a reset, because
            // the parent only has a real width once it has been laid out.
            if (mCardWidth == 0 || mCardHeight == 0) {
                configureCardSize(parent);
            }
            // The inflated item gets RecyclerView.LayoutParams because it was inflated against the
            // RecyclerView as parent.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) v.getLayoutParams();
            params.width = mCardWidth;
            params.height = mCardHeight;
            return new CameraThumbnailViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String cameraId = mCameraId.get(position);
            CameraThumbnailViewHolder cameraThumbnailViewHolder = (CameraThumbnailViewHolder) holder;
            cameraThumbnailViewHolder.bind(mGidSite, cameraId, position);
        }

        @Override
        public int getItemCount() {
            return mCameraId.size();
        }

        public void reset() {
            mCardHeight = 0;
            mCardWidth = 0;
        }

        public int getItemPadding() {
            return mItemPadding;
        }

        /**
         * Replaces the contents of the adapter's own list rather than keeping the caller's list,
         * then rebinds every item.
         */
        public void updateThumbnails(String gidServer, ArrayList<String> associateCameras) {
            mGidSite = new GidSite(gidServer);
            mCameraId.clear();
            mCameraId.addAll(associateCameras);
            notifyDataSetChanged();
        }

        private void commonInit() {
            mCameraId = new ArrayList<>();
            mItemPadding = Math.round(getResources().getDimension(R.dimen.fragment_alert_detail_grid_item_padding));
            mCardHeight = 0;
            mCardWidth = 0;
        }

        /**
         * Width is minus the padding
         *
         * @param parent recycler view holding the cards
         */
        private void configureCardSize(View parent) {
            int parentWidth = parent.getWidth();
            // Three paddings are removed (left edge, middle gap, right edge) before halving,
            // matching the offsets from GridSpaceItemDecoration; with a width of 1080 and padding
            // of 16, (1080 - 48) / 2 gives 516.
            mCardWidth = Math.round((parentWidth - mItemPadding * 3) / 2);
            // A 16:10 aspect in integer arithmetic: 516 * 10 / 16 = 322, with the fraction dropped
            // before Math.round sees it.
            mCardHeight = Math.round(mCardWidth * 10 / 16);
        }
    }

    /**
     * Handle displaying of thumbnail inside the CameraThumbnailListAdapter
     */
    private class CameraThumbnailViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private TextView mCameraName;
        private Animation mFadeInAnimation;
        private FrameLayout mThumbnailContainer;

        public CameraThumbnailViewHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.listitem_alert_info_camera_thumbnail_imageview);
            mCameraName = itemView.findViewById(R.id.listitem_alert_info_camera_thumbnail_camera_name_textview);
            mThumbnailContainer = itemView.findViewById(R.id.listitem_alert_info_camera_thumbnail_container);
            mFadeInAnimation = AnimationUtils.loadAnimation(ACCApplication.getInstance(), R.anim.fadein_imageview);
        }

        /**
         * Both lookups go through MainController on every bind, so a camera added or removed later
         * shows up on the next bind.
         */
        public void bind(GidSite gidSite, String cameraId, int position) {
            GidCamera gidCamera = new GidCamera(gidSite, cameraId);
            Camera foundCamera = MainController.Companion.getInstance().getCamera(gidCamera);
            Site site = MainController.Companion.getInstance().getSite(gidSite);
            // The image is cleared and the background set to gray first, so a recycled holder
            // never shows the previous camera's picture while the new one loads.
            mImageView.setImageDrawable(null);
            mThumbnailContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_gray));
            if (foundCamera != null) {
                mImageView.setOnClickListener(configureClickListener(gidSite, foundCamera.getCameraInfo().getName(), cameraId));
                mCameraName.setText(foundCamera.getCameraInfo().getName());
                // The key is the server gid plus the camera id, the same form
                // loadThumbnailFromSite uses when storing.
                Bitmap thumbnail = getBitmapFromMemCache(gidSite.getServerGid() + cameraId);
                if (thumbnail == null) {
                    loadThumbnailFromSite(mImageView, site, cameraId, position);
                } else {
                    // Black replaces the gray loading background only once an image is actually
                    // present.
                    mThumbnailContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_black));
                    mImageView.setImageBitmap(thumbnail);
                }
            } else {
                mImageView.setOnClickListener(configureClickListener(gidSite, "", cameraId));
                // Passing false also replaces the name with the not-available text, since there is
                // no camera name to show.
                displayErrorState(false);
            }
        }

        /**
         * When clicking on the thumbnail open the recording of the camera starting before the alert activation time
         *
         * @param gidSite    site id
         * @param cameraName camera name
         * @param cameraId   camera guid
         * @return the click listener
         */
        private View.OnClickListener configureClickListener(GidSite gidSite, String cameraName, String cameraId) {
            // The alarm is fetched again at click time; if it no longer exists, the click does
            // nothing.
            View.OnClickListener onClickListener = v -> {
                GidAlarm gidAlarm = new GidAlarm(gidSite, mAlarmid);
                Alarm alarm = MainController.Companion.getInstance().getAlarm(gidAlarm);
                if (alarm == null) {
                    return;
                }
                int durationOfPreRecording = Util.getDurationFromTimestamp(alarm.getAlarmInfo().getDurationOfPreRecording());
                int durationOfPostRecording = Util.getDurationFromTimestamp(alarm.getAlarmInfo().getDurationOfPostRecording());
                Intent cameraStreamActivity = new Intent(getActivity(), CameraStreamActivity.class);
                cameraStreamActivity.putExtra("typeVideo", 1);
                cameraStreamActivity.putExtra("nameCamera", cameraName);
                cameraStreamActivity.putExtra("idCamera", cameraId);
                cameraStreamActivity.putExtra("idSite", gidSite.getServerGid());
                // The stream starts the pre-recording duration before activation, treated as
                // milliseconds by minusMillis; with 5000 ms before and 10000 ms after, it starts 5
                // s early and runs for 15000.
                cameraStreamActivity.putExtra("timeRecordedStartTime", DateTime.parse(mActivationTime).minusMillis(durationOfPreRecording));
                cameraStreamActivity.putExtra("durationRecorded", durationOfPreRecording + durationOfPostRecording);
                startActivity(cameraStreamActivity);
            };
            return onClickListener;
        }

        private void loadThumbnailFromSite(ImageView imageView, Site site, String cameraId, int position) {
            // The snapshot is requested at the current card size and at the activation time, so it
            // matches the card it fills.
            MainController.Companion.getInstance().getRecordedSnapshot(new GidCamera(site.getGidServer(), cameraId), mCardWidth, mCardHeight, false,
                    true, mActivationTime,
                    (bitmap) -> {
                        // The success callback posts its UI work through runOnUiThread, and does
                        // nothing if the fragment has lost its activity by then.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                // Caching happens before the visibility check in
                                // bindThumbnailFromSite, so a bitmap that arrives for an item
                                // scrolled away is still reused on its next bind.
                                addBitmapToMemoryCache(site.getGidServer().getServerGid() + cameraId, bitmap);
                                mThumbnailContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_black));
                                bindThumbnailFromSite(imageView, bitmap, position, activity);
                            });
                        }
                    },
                    (errBundle) -> displayErrorState(true));
        }

        private void bindThumbnailFromSite(ImageView imageView, Bitmap bitmap, int position, Activity activity) {
            // The load is asynchronous and this holder may have been recycled for another position
            // by now. The bitmap is shown only if the requested position is still visible and
            // still bound to this holder;
            // otherwise it is only cached, and the next bind finds it there.
            int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = mGridLayoutManager.findLastVisibleItemPosition();
            if (position >= firstVisibleItem && position <= lastVisibleItem && getAdapterPosition() == position) {
                imageView.setImageBitmap(bitmap);
                // The fade-in runs only when the bitmap is actually shown, not when a cached
                // bitmap is set directly in bind.
                setAnimation(imageView, mFadeInAnimation);
            }
        }

        private void displayErrorState(boolean cameraAvailable) {
            Activity activity = getActivity();
            if (activity != null) {
                // Posted to the UI thread because it can be reached from the snapshot error
                // callback as well as from bind.
                activity.runOnUiThread(() -> {
                    mImageView.setImageDrawable(activity.getDrawable(R.drawable.thumbnail_error_state));
                    if (!cameraAvailable) {
                        mCameraName.setText(getString(R.string.alert_detail_error_state_not_available));
                    }
                });
            }
        }

        private void setAnimation(View viewToAnimate, Animation animation) {
            viewToAnimate.startAnimation(animation);
        }
    }

    public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int mPadding;

        /**
         * Custom grid item decorator styling
         *
         * @param spacing padding space between each grid item
         */
        public GridSpaceItemDecoration(int spacing) {
            mPadding = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            // Integer division happens before rounding, so an odd padding such as 15 gives 7 on
            // each side of the middle gap.
            int half = Math.round(mPadding / 2);
            //If it is first row
            boolean firstRow = position == 0 || position == 1;
            // Even positions are the left column of the two-column grid.
            boolean leftSide = position % 2 == 0 ? true : false;
            // Only positions 0 and 1 form the first row and get top padding; every item gets
            // bottom padding, so each row is spaced from the one above by the previous row's
            // bottom offset.
            if (firstRow) {
                outRect.top = mPadding;
            } else {
                outRect.top = 0;
            }
            outRect.bottom = mPadding;
            // The left column gets full padding at the outer edge and half toward the middle, and
            // the right column the mirror of that, so the two halves make one full gap between
            // columns.
            if (leftSide) {
                outRect.left = mPadding;
                outRect.right = half;
            } else {
                outRect.left = half;
                outRect.right = mPadding;
            }
        }
    }
}
