/*
 * Shows alarms as a pull-to-refresh vertical list of cards, each card holding a horizontal strip
 * of camera thumbnails, and opens a detail screen when a card is tapped. onActivityCreated wires
 * the list and asks MainController for all alerts. Alarm collections passed to updateList are
 * filtered and sorted on a worker thread, then swapped into the adapter on the UI thread, which
 * reports emptiness back to MainActivity. Thumbnails are requested per camera from MainController
 * and kept in an LRU cache keyed by server gid, camera id and activation timestamp. The nested
 * adapters and holders are inner classes and read the fragment's cache, card size and logger
 * directly.
 */
package com.obtetra.acc_mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.AlertDetailActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Alarm;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Lifecycle order matters here: the cache, adapter and card size come from onCreate, the views
 * from onCreateView, and the logger and list wiring from onActivityCreated, so nested callbacks
 * that use the logger must not run before the activity is created.
 */
public class AlarmListFragment extends Fragment {

    /**
     * Thumbnail bitmaps keyed by server gid + camera id + timestamp, with capacity counted in
     * kilobytes rather than entries.
     */
    private LruCache<String, Bitmap> mImageCache;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyleView;
    private TextView mEmptyStatePlaceholder;
    private AlertListAdapter mAlertListAdapter;
    private LinearLayoutManager mParentLinearLayoutManager;
    private LogUtils mLogger;
    /**
     * Card size in pixels, rounded from dimension resources and sent as the requested snapshot
     * size for every thumbnail.
     */
    private int mCardWidth;
    private int mCardHeight;

    /**
     * The arguments bundle is empty; the fragment reads nothing from it.
     */
    public static AlarmListFragment newInstance() {
        AlarmListFragment fragment = new AlarmListFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, not in onCreateView, so that with a retained instance the recreated
        // RecyclerView is given the same adapter and cached bitmaps.
        mImageCache = configureImageCache();
        mAlertListAdapter = new AlertListAdapter();
        mCardWidth = Math.round(getResources().getDimension(R.dimen.listitem_alert_info_camera_thumbnail_width));
        mCardHeight = Math.round(getResources().getDimension(R.dimen.listitem_alert_info_camera_thumbnail_height));
        // A retained fragment is not destroyed and recreated on configuration changes, so onCreate
        // does not run again and the fields set above persist.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_list, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.fragment_alertlist_swipe_refresh_layout);
        mRecyleView = view.findViewById(R.id.fragment_alertlist_recyclerview);
        mEmptyStatePlaceholder = view.findViewById(R.id.fragment_alertlist_empty_state);
        // Extends the list's height under a transparent navigation bar, depending on whether the
        // controller reports a software keyboard.
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(getActivity(), mRecyleView, MainController.Companion.getInstance().getHasSoftwareKeyboard());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        mLogger = LogUtils.getLogger(getClass());

        mParentLinearLayoutManager = new LinearLayoutManager(getActivity(),  LinearLayoutManager.VERTICAL, false);
        configureSwipeRefreshLayout(mSwipeRefreshLayout, activity);
        // The click listener is built from the activity passed here, so it captures that activity
        // for launching detail screens.
        configureRecyclerView(mRecyleView, mParentLinearLayoutManager, mAlertListAdapter, configureRecyclerItemClickListener(activity));

        // Only triggers the fetch; nothing is returned here, and the list is filled when alarms
        // later arrive through updateList.
        MainController.Companion.getInstance().getAllAlerts();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forces every visible card to rebind from the current list when the fragment stops.
        mAlertListAdapter.notifyDataSetChanged();
    }

    public void resetViews(){
        // Stops the refresh spinner without touching the list or the empty-state placeholder.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void updateList(Collection<Alarm> alarms) {
        // Copies the references before the thread starts, so changes to the caller's collection
        // after this call do not affect the sort.
        final ArrayList<Alarm> tempAlarmList = new ArrayList<>(alarms);
        new Thread(() -> {
            final ArrayList<Alarm> sortedAlarmList = sortAlarms(tempAlarmList);
            Activity a = getActivity();
            // If the fragment has been detached by the time sorting finishes, the result is
            // dropped rather than applied.
            if (a != null) {
                // Adapter data must change on the UI thread, so the swap and its notify are posted
                // there.
                a.runOnUiThread(() ->
                        mAlertListAdapter.updateAlertList(sortedAlarmList));
            }
        }).start();
    }

    public void onUpdateAlarmListCompleted(boolean isEmpty) {
        // INVISIBLE rather than GONE keeps the placeholder's layout space when the list has items.
        int visibility = (isEmpty) ? View.VISIBLE : View.INVISIBLE;
        mEmptyStatePlaceholder.setVisibility(visibility);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Drops purged alarms and sorts the rest by their natural order.
     * @param alarms    the list of alarms to be sorted
     * @return          the sorted list of alarms
     */
    private ArrayList<Alarm> sortAlarms(Collection<Alarm> alarms) {
        ArrayList<Alarm> sortedAlarmList = new ArrayList<>();
        for (Alarm alarm: alarms) {       // don't show Purged cards
            if (alarm.getState() != Alarm.AlarmStatus.PURGED) {
                sortedAlarmList.add(alarm);
            }
        }

        // Ordering comes from Alarm's compareTo; Collections.sort is stable, so alarms that
        // compare equal keep their input order. For example, [ACTIVE a, PURGED b, ASSIGNED c]
        // becomes [a, c] before sorting.
        Collections.sort(sortedAlarmList);
        return sortedAlarmList;
    }

    /**
     * Public so the list wiring can be applied to any RecyclerView, but here it runs once per
     * onActivityCreated with the fragment's own views.
     */
    public void configureRecyclerView(RecyclerView recyclerView, LinearLayoutManager linearLayoutManager,
                                      AlertListAdapter alertListAdapter, RecyclerItemClickListener recyclerItemClickListener) {
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(alertListAdapter);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);
    }

    private RecyclerItemClickListener configureRecyclerItemClickListener(Activity activity) {
        return new RecyclerItemClickListener(activity, (View view, int position) -> {
            // getChildAdapterPosition returns -1 for a row with no adapter position, and after a
            // list swap a position may exceed the new size; with 3 alarms, position 3 is logged
            // instead of crashing.
            if (position < 0 || position > mAlertListAdapter.mAlarms.size() - 1) {
                mLogger.error("Error launching AlertDetail: Index out of bound: " + position);
            } else {
                Alarm alarm = mAlertListAdapter.mAlarms.get(position);
                // The alarm's server gid is passed under the site_id extra, alongside the alarm
                // name and alarm gid.
                launchAlertDetail(activity, alarm.getAlarmInfo().getName(), alarm.getGidAlarm().getAlarmGid(), alarm.getGidAlarm().getServerGid());
            }
        });
    }

    private void launchAlertDetail(Activity activity, String alarmTitle, String alarmId, String siteId) {
        Intent intent = new Intent(activity, AlertDetailActivity.class);
        intent.putExtra("alert_name", alarmTitle);
        intent.putExtra("alert_id", alarmId);
        intent.putExtra("site_id", siteId);
        startActivity(intent);
    }

    private void configureSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout, Activity activity) {
        swipeRefreshLayout.setColorSchemeResources(R.color.darker_blue);
        // Each pull starts handlePullToRefresh; the spinner keeps showing until
        // onUpdateAlarmListCompleted or resetViews turns it off.
        swipeRefreshLayout.setOnRefreshListener(() -> handlePullToRefresh(activity));
    }

    /**
     * Two steps: first the sites are asked for their alerts, and only when that response arrives
     * is the full alert list reloaded on the UI thread; the response value itself is ignored.
     */
    private void handlePullToRefresh(Activity activity) {
        // first, send a request to all sites
        MainController.Companion.getInstance().getAllAlertsFromSites(
                resp -> activity.runOnUiThread(() -> MainController.Companion.getInstance().getAllAlerts()));
    }

    /**
     * Callback for a tap on a list row, given the row view and its adapter position, which may be
     * -1.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private LruCache<String, Bitmap> configureImageCache() {
        // using 1/8 of the available memory for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        return new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored under a key; a later bitmap for the same key is not
        // stored. The lookup also marks the entry as recently used.
        if (getBitmapFromMemCache(key) == null) {
            mImageCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mImageCache.get(key);
    }

    /**
     * Detects taps on rows without consuming touches: every event is shown to a gesture detector,
     * and intercept always returns false, so scrolling and the rows' own handling still receive
     * the events.
     */
    public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;
        GestureDetector mGestureDetector;
        public RecyclerItemClickListener(Context context, OnItemClickListener l) {
            mListener = l;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report the event that ends a single tap as
                    // handled, which is what triggers the click below.
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // The row under the touch point is found first, and the click fires only when that row
            // exists, a listener is set, and the detector reports the event as handled.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
        }
    }

    class AlertListAdapter extends RecyclerView.Adapter<AlertListAdapter.AlarmViewHolder> {
        /**
         * Replaced wholesale by updateAlertList; the click listener reads it by position, so taps
         * are resolved against whatever list is current.
         */
        private List<Alarm> mAlarms = new ArrayList<>();

        public AlertListAdapter() {

        }
        @Override
        public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_alert_info, parent, false);
            return new AlarmViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AlarmViewHolder viewHolder, int position) {
            viewHolder.bind(mAlarms.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mAlarms.size();
        }

        /**
         * Takes the sorted list by reference without copying it, redraws every row, then reports
         * emptiness to the host, which is cast to MainActivity, so the fragment must be hosted
         * there.
         */
        private void updateAlertList(ArrayList<Alarm> alarms) {
            mAlarms =  alarms;
            notifyDataSetChanged();
            if (AlarmListFragment.this.getActivity() != null) {
                ((MainActivity) AlarmListFragment.this.getActivity()).updateAlarmListCompleted(mAlarms.isEmpty());
            }
        }

        /**
         * Each card builds its thumbnail strip once in the constructor; rebinding only refreshes
         * the strip's data, so its decoration and layout manager are not duplicated when the
         * holder is recycled.
         */
        public class AlarmViewHolder extends RecyclerView.ViewHolder {
            private static final float DEFAULT_CARD_ALPHA = 1.0f;
            private LinearLayout mContentView;
            private TextView mTitle;
            private TextView mDetail;
            private TextView mStatus;
            private TextView mBadge;
            private RecyclerView mThumbnailsView;
            private LinearLayoutManager mLinearLayoutManager;
            private CameraThumbnailListAdapter mListAdapter;
            private static final float STALE_CARD_DEFAULT_ALPHA = 0.5f;

            public AlarmViewHolder(View itemView) {
                super(itemView);

                mContentView = itemView.findViewById(R.id.contentContainer);
                mThumbnailsView = itemView.findViewById(R.id.listitem_alert_info_camera_thumbnails_view);
                mTitle = itemView.findViewById(R.id.listitem_alert_info_title);
                mDetail = itemView.findViewById(R.id.listitem_alert_info_detail);
                mStatus = itemView.findViewById(R.id.listitem_alert_info_status);
                mBadge = itemView.findViewById(R.id.listitem_alert_info_badge_textview);
                commonInit(mThumbnailsView);
            }

            /**
             * Each step overwrites a property that a recycled holder may still carry from a
             * previous alarm: thumbnails, text, opacity, badge, title colour and status.
             */
            public void bind(Alarm alarm, int position) {
                // fetch info
                String formattedTimestamp = Util.getFormattedStringFromTimestamp(alarm.getAlarmInfo().getMostRecentActivation());

                // render detail
                configureCollectionView(alarm.getGidAlarm().getServerGid(), alarm.getAlarmInfo().getAssociateCameras(), alarm.getAlarmInfo().getMostRecentActivation(), position);
                configureCardContent(alarm.getAlarmInfo().getName(), formattedTimestamp);
                // Stale cards are drawn at half opacity, others at full, so recycled holders never
                // keep an old alpha.
                configureCardBackground(alarm.isStallCard());

                // render background & status
                configureCardWithAlert(alarm);

            }

            private void configureCollectionView(String serverGid, ArrayList<String> cameras, String timestamp, int position) {
               mListAdapter.updateThumbnails(serverGid, cameras, timestamp);
            }

            private void configureCardContent(String title, String details) {
                mTitle.setText(title);
                mDetail.setText(details);
            }

            private void configureCardBackground(boolean isStaleState) {
                if (isStaleState) {
                    mContentView.setAlpha(STALE_CARD_DEFAULT_ALPHA);
                } else {
                    mContentView.setAlpha(DEFAULT_CARD_ALPHA);
                }
            }

            private void configureCardWithAlert(Alarm alarm) {
                boolean isActiveAlert = true;
                String statusString;
                // ACTIVE, ASSIGNED and any unlisted state keep the active styling; both
                // acknowledged states and PURGED use the acknowledged styling. PURGED alarms are
                // already removed in sortAlarms, so that branch only runs if such an alarm reaches
                // the adapter another way.
                switch (alarm.getState()) {
                    case ACTIVE:
                        statusString = getString(R.string.listitem_alert_status_active);
                        break;
                    case ASSIGNED:
                        if (alarm.getAlarmInfo().isAssignedToCurrentUser()) {
                            statusString = getString(R.string.listitem_alert_status_assigned);
                        } else {
                            statusString = getString(R.string.listitem_alert_status_assigned_to_others);
                        }
                        break;
                    case ACKNOWLEDGED:
                        isActiveAlert = false;
                        statusString = getString(R.string.listitem_alert_status_acked);
                        break;
                    case ACKNOWLEDGED_AUTOMATIC:
                        isActiveAlert = false;
                        statusString = getString(R.string.listitem_alert_status_acked);
                        break;
                    case PURGED:
                        isActiveAlert = false;
                        statusString = getString(R.string.listitem_alert_status_purged);
                        break;
                    default:
                        statusString = getString(R.string.listitem_alert_status_unknown);
                }
                // The chosen status word is inserted into a placeholder string resource before
                // being shown.
                String formattedStatusString = getString(R.string.listitem_alert_status_placeholder, statusString);
                if (isActiveAlert) {
                    configureActiveAlert(formattedStatusString, alarm.getAlarmInfo().getMissedTriggers());
                } else {
                    configureAcknowledgeAlert(formattedStatusString);
                }
            }

            private void configureActiveAlert(String statusString, int triggers) {
                Resources resources = AlarmListFragment.this.getResources();
                // The normal active badge is set first and replaced only in the capped case below.
                mBadge.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.bg_alarm_badge_active, null));
                // At 10 or more missed triggers the badge shows the capped drawable with no
                // number; for example, 3 shows "3" and 12 shows an empty badge with the capped
                // background.
                if (10 <= triggers) {
                    mBadge.setText("");
                    mBadge.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.bg_alarm_badge_active_max, null));
                } else {
                    mBadge.setText(String.valueOf(triggers));
                }
                int color = ResourcesCompat.getColor(resources, R.color.listitem_alert_active_title_font, null);
                mTitle.setTextColor(color);
                mStatus.setText(statusString);
            }

            private void configureAcknowledgeAlert(String statusString) {
                Resources resources = AlarmListFragment.this.getResources();
                // Acknowledged cards always show an empty badge, whatever their trigger count.
                mBadge.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.bg_alarm_badge_acked, null));
                mBadge.setText("");

                int color = ResourcesCompat.getColor(resources, R.color.listitem_alert_acked_title_font, null);
                mTitle.setTextColor(color);
                mStatus.setText(statusString);
            }

            private void configureThumbnailsView(RecyclerView recyclerView, CameraThumbnailListAdapter adapter) {
                float spaceWidth = getResources().getDimension(R.dimen.listitem_alert_info_thumbnail_horizontal_padding);
                HorizontalSpaceItemDecoration spacerDecoration = new HorizontalSpaceItemDecoration(spaceWidth);
                mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(mLinearLayoutManager);
                // Nested scrolling is turned off so flings on the horizontal strip are not passed
                // to the vertical list.
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(adapter);
                recyclerView.addItemDecoration(spacerDecoration);

                // Disable nested scrolling
                recyclerView.setNestedScrollingEnabled(false);

            }

            private void commonInit(RecyclerView recyclerView) {
                mListAdapter = new CameraThumbnailListAdapter();
                configureThumbnailsView(recyclerView, mListAdapter);
            }

            /**
             * One adapter per card; it owns its own copy of that card's camera ids and the shared
             * activation timestamp used by every thumbnail in the strip.
             */
            class CameraThumbnailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
                private ArrayList<String> mCameraId;
                private String mTimestamp;
                private GidSite mGidSite;
                private Drawable mPlaceholder;

                public CameraThumbnailListAdapter() {
                    commonInit();
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.listitem_camera_thumbnail, parent, false);
                    return new CameraThumbnailViewHolder(v);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    String cameraId = mCameraId.get(position);
                    ((CameraThumbnailViewHolder) holder).bind(mGidSite, cameraId, mPlaceholder, mTimestamp, position);
                }

                @Override
                public int getItemCount() {
                    return mCameraId.size();
                }

                /**
                 * Stops a running fade-in when a thumbnail leaves the window, so the view does not
                 * carry a half-finished animation when it is reused.
                 */
                @Override
                public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
                    ((CameraThumbnailViewHolder) holder).clearAnimation();
                }

                /**
                 * The ids are copied into the adapter's own list rather than kept by reference,
                 * and the site gid is rebuilt on every call, so the strip reflects only the latest
                 * alarm bound to the card.
                 */
                public void updateThumbnails(String serverId, ArrayList<String> cameraIdList, String timestamp) {
                    mGidSite = new GidSite(serverId);
                    mCameraId.clear();
                    mCameraId.addAll(cameraIdList);
                    mTimestamp = timestamp;
                    notifyDataSetChanged();
                }

                private void commonInit() {
                    mCameraId = new ArrayList<>();
                    // Uses the fragment's context, so the adapter must be created while the
                    // fragment is attached; the drawable is loaded once and shared by all cells in
                    // the strip.
                    mPlaceholder = getContext().getDrawable(R.drawable.thumbnail_error_state);
                }

                private class CameraThumbnailViewHolder extends RecyclerView.ViewHolder {
                    private static final int VISIBLE_CELL_OFFSET = 1;
                    private ImageView mImageView;
                    private TextView mCameraName;
                    private FrameLayout mThumbnailContainer;
                    private Animation mFadeInAnimation;
                    /**
                     * Identifies what this cell currently shows; an async response compares
                     * against it to detect that the holder was rebound meanwhile.
                     */
                    private String mBoundKey;

                    public CameraThumbnailViewHolder(View itemView) {
                        super(itemView);
                        mImageView = itemView.findViewById(R.id.listitem_alert_info_camera_thumbnail_imageview);
                        mCameraName = itemView.findViewById(R.id.listitem_alert_info_camera_thumbnail_camera_name_textview);
                        mThumbnailContainer = itemView.findViewById(R.id.listitem_alert_info_camera_thumbnail_container);
                        mFadeInAnimation = AnimationUtils.loadAnimation(ACCApplication.getInstance(), R.anim.fadein_imageview);
                    }

                    public void bind(GidSite site, String cameraId, Drawable placeholder, String timestamp, int position) {
                        // Plain concatenation with no separator, the same form used for the cache
                        // key, e.g. server "S1", camera "C7" and the timestamp give "S1C7"
                        // followed by the timestamp.
                        mBoundKey = site.getServerGid() + cameraId + timestamp;
                        GidCamera gidCameraObject = new GidCamera(site, cameraId);
                        Camera camera = MainController.Companion.getInstance().getCamera(gidCameraObject);
                        final Site cachedSite = MainController.Companion.getInstance().getSite(site);
                        // Reset to the grey background and placeholder before anything else, so a
                        // recycled cell never shows the previous camera's image while loading.
                        mThumbnailContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_gray));
                        mImageView.setImageDrawable(placeholder);
                        // If the controller knows neither the site nor the camera, the cell shows
                        // the error drawable and no request is made.
                        if (cachedSite == null || camera == null) {
                            displayErrorState();
                        } else {
                            mCameraName.setText(camera.getCameraInfo().getName());
                            // An activation at the Unix epoch is treated as having no snapshot, so
                            // the error state is shown without a request.
                            if(timestamp.equals("1970-01-01T00:00:00.000Z")) {
                                displayErrorState();
                                return;
                            }
                            // A cache hit is drawn immediately on a black background and without
                            // the fade-in; a miss starts a request.
                            Bitmap bitmap = getBitmapFromMemCache(site.getServerGid() + cameraId + timestamp);
                            if (bitmap == null) {
                                loadThumbnailFromSite(this, cachedSite, cameraId, timestamp, position);
                            } else {
                                // Render thumbnail if we already have it stored locally
                                mThumbnailContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_black));
                                mImageView.setImageBitmap(bitmap);
                            }
                        }
                    }

                    public void clearAnimation() {
                        mImageView.clearAnimation();
                    }

                    private void loadThumbnailFromSite(CameraThumbnailViewHolder viewHolder, Site site, String cameraId, String timestamp, int position) {
                        // The snapshot is requested at the card size from onCreate, for the
                        // alarm's activation timestamp; the two boolean flags are passed as they
                        // stand.
                        MainController.Companion.getInstance().getRecordedSnapshot(new GidCamera(site.getGidServer(), cameraId), mCardWidth, mCardHeight,false, true,  timestamp, new ResponseHandler.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap resp) {

                                // The response may arrive after the fragment has been detached; in
                                // that case nothing is cached or drawn.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    String key = site.getGidServer().getServerGid() + cameraId + timestamp;
                                    AlarmListFragment.this.addBitmapToMemoryCache(key, resp);
                                    // Only draw if this holder still shows the same adapter
                                    // position, camera and timestamp as when the request was made;
                                    // a holder recycled for another camera must not get this image.
                                    // The bitmap is cached either way, so a later bind finds it
                                    // without a new request.
                                    boolean shouldLoadImageView = (viewHolder != null && viewHolder.getAdapterPosition() == position && key.equals(viewHolder.mBoundKey));
                                    if (shouldLoadImageView) {
                                        // Drawing is posted to the UI thread because view changes
                                        // must happen there, whichever thread delivers the
                                        // response.
                                        activity.runOnUiThread(() -> {
                                            mThumbnailContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_black));
                                            bindThumbnailFromSite(viewHolder, resp);
                                        });
                                    }
                                }
                            }
                        }, (ErrorBundle error) -> {
                            // On failure the cell logs the error message and switches to the error
                            // drawable.
                            mLogger.warn("Could not load thumbnail: " + error.getErrorMessage());
                            displayErrorState();
                        });
                    }

                    /**
                     * Posts through runOnUiThread so it can be called from response threads; on
                     * the UI thread the change runs at once. Nothing happens if the fragment is
                     * detached.
                     */
                    private void displayErrorState() {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> mImageView.setImageDrawable(activity.getDrawable(R.drawable.thumbnail_error_state)));
                        }
                    }

                    /**
                     * Sets the bitmap, then plays the holder's fade-in animation; only
                     * network-loaded thumbnails fade in, cached ones appear directly.
                     */
                    private void bindThumbnailFromSite(CameraThumbnailViewHolder cameraThumbnailViewHolder, Bitmap thumbnail) {
                        cameraThumbnailViewHolder.mImageView.setImageBitmap(thumbnail);
                        setAnimation(cameraThumbnailViewHolder.mImageView, mFadeInAnimation);
                    }

                    private void setAnimation(View viewToAnimate, Animation animation) {
                        viewToAnimate.startAnimation(animation);
                    }
                }
            }
        }
    }

    /**
     * Adds a left gap before every thumbnail except the first. For a width of 8.6 px, the cast
     * truncates to 8, so items at positions 1 and above get 8 px on the left and item 0 gets none.
     */
    public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private float mHorizontalSpaceWidth;

        public HorizontalSpaceItemDecoration(float horizontalSpaceWidth) {
            mHorizontalSpaceWidth = horizontalSpaceWidth;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // getChildAdapterPosition may return -1 for a view without a position; such a view is
            // not 0 and still gets the gap.
            if(parent.getChildAdapterPosition(view) == 0) {
                return;
            }
            outRect.left = (int)mHorizontalSpaceWidth;
        }
    }
}
