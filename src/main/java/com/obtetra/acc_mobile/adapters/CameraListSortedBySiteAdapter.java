/*
 * Shows cameras grouped by site in an expandable list whose first two rows are a search bar and a
 * saved-views strip, and filters both cameras and saved views by the typed text. Typing, or a call
 * to updateList, runs the Filter: performFiltering matches cameras on name, model, location or
 * site name and saved views on their name or panel camera names, then publishResults stores the
 * matches and submits a ProcessDataRunnable to a single-thread executor. That runnable groups the
 * matched cameras by site, keeps each site's earlier expanded state, sorts sites and cameras with
 * a case-insensitive collator and applies the new parent list on the UI thread. The isSorting and
 * mShouldUpdateList flags make an update requested mid-run repeat the filter once that run lands.
 * Camera rows take thumbnails from a cache or a live snapshot, applied only if the holder still
 * sits at the expected flat position.
 */
package com.obtetra.acc_mobile.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SavedViewCreateActivity;
import com.obtetra.acc_mobile.activities.SavedViewStreamActivity;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.dialog.BottomSheetSavedViewActionListener;
import com.obtetra.acc_mobile.commons.dialog.DialogFactory;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentRenameSavedView;
import com.obtetra.acc_mobile.data.CameraListSearchResult;
import com.obtetra.acc_mobile.data.ConnectionResult;
import com.obtetra.acc_mobile.data.SiteCameraChild;
import com.obtetra.acc_mobile.data.SiteCamerasParent;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joda.time.DateTime;

public class CameraListSortedBySiteAdapter extends ExpandableRecyclerAdapter<SiteCamerasParent, SiteCameraChild, CameraParentViewHolder,
        CameraViewHolder> implements ICameraListAdapter, Filterable {

    /**
     * View types that getItemViewType returns for flat positions 0 and 1; onCreateViewHolder
     * routes them to the search card and the saved-views container instead of the library's parent
     * and child types.
     */
    private static final int TYPE_SEARCH = 3;
    private static final int TYPE_SAVE_VIEWS = 4;

    private LogUtils mLogger = LogUtils.getLogger(getClass());
    private SearchViewHolder mSearchViewHolder;
    /**
     * The last submitted grouping run; processData cancels it without interrupting before
     * submitting a new one, so a queued run that has not started is skipped.
     */
    private Future mSearchTask;
    /**
     * One worker thread, so grouping runs execute one at a time in submission order.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Cameras matched by the last filter pass; ProcessDataRunnable reads this list on the executor
     * thread.
     */
    private ArrayList<Camera> mCameras;
    /**
     * Saved views matched by the last filter pass, handed to the saved-views row each time it is
     * bound.
     */
    private ArrayList<SavedView> mSavedViews;
    private Filter mSearchFilter;
    private MainActivity mActivity;
    private int mCameraThumbnailWidth;
    private int mCameraThumbnailHeight;
    private String mSearchConstraint;
    /**
     * True while the user is typing; bindSearchView uses it to restore focus and cursor when the
     * search row is rebound. The editor action, dismissKeyboard and setConstraint set it back to
     * false.
     */
    private boolean isSearching;
    /**
     * Tells SVListViewHolder.bindView whether to reload its saved views; set after each regroup or
     * by updateDataSource, and cleared right after the saved-views row binds.
     */
    private boolean mShouldUpdateSavedViews;
    private SVListViewHolder mSVListViewHolder;
    private Collator mCollator;
    private Locale mLocale;
    /**
     * isSorting stays true from the moment an update is requested until the regrouped list is
     * applied; mShouldUpdateList records an updateList call that arrived in the meantime.
     */
    private boolean isSorting, mShouldUpdateList;

    /**
     * Runs on the executor thread: reads the current parent list and mCameras, builds a fresh
     * parent list, and swaps it in on the UI thread.
     */
    public class ProcessDataRunnable implements Runnable {

        @Override
        public void run() {

            ArrayList<SiteCamerasParent> tempParentList = new ArrayList<>();
            SiteCamerasParent searchView = new SiteCamerasParent("", "");
            searchView.setInitiallyExpanded(true);

            SiteCamerasParent savedViewsView = new SiteCamerasParent("", "");
            searchView.setInitiallyExpanded(true);
            // The two placeholder parents must stay at indices 0 and 1. The later sort keeps them
            // there because an empty name compares lowest and Collections.sort is stable, so even
            // the empty-named group of cameras without a site lands behind them.
            tempParentList.add(searchView);//index0 is emtpy, it holds SearchView
            tempParentList.add(savedViewsView);//index1 is emtpy, it holds save views list view

            //keep a map of the sites in the cameras
            //this is used for quick lookup if a site exists while adding to the temporary list
            ConcurrentHashMap<String, SiteCamerasParent> sitesMap = new ConcurrentHashMap<>();
            //This kept map stores the states(expanded/collapsed) for each site and is
            //used in case we already have in the previous data source the state of this group
            ConcurrentHashMap<String, Boolean> siteExpandedMap = new ConcurrentHashMap<>();
            //populate the map, keep the states related to the group
            for (SiteCamerasParent parent : getParentList()) {
                // Records each existing group's expanded state by site name.
                // parentExpandedFromViewHolder and parentCollapsedFromViewHolder keep
                // initiallyExpanded current, so a re-filter reopens what the user had open.
                siteExpandedMap.put(parent.getSiteName(), parent.isInitiallyExpanded());
            }

            //determine the default state in case we do not have an state in a state, so either
            //expand the only site or collapse all the other sites if there are more than one site
            boolean defaultState = MainController.Companion.getInstance().getAllSitesSync().size() > 1 ? false : true;

            // Each matched camera goes into the group for its site, keyed by site name. Sites with
            // no recorded state fall back to defaultState: with two or more sites every new group
            // starts collapsed, with one site its group starts expanded.
            for (Camera camera : mCameras) {
                // The site is looked up from the camera's server gid; a camera whose site is not
                // found gets an empty site name and server gid, so all such cameras share one
                // group.
                Site site = MainController.Companion.getInstance().getSite(new GidSite(camera.getGidCamera().getServerGid()));
                String siteName = site == null ? "" : site.getName();
                String serverGid = site == null ? "" : site.getGidServer().getServerGid();

                SiteCameraChild childTemp = new SiteCameraChild(camera);

                //check if site was already added and add or create the site and
                //then add the camera to it
                SiteCamerasParent tempParent = sitesMap.get(siteName);
                // The group already exists, so the camera is appended and the same remembered or
                // default state is applied again.
                if (tempParent != null) {
                    Boolean expandedState = siteExpandedMap.get(siteName) != null ? siteExpandedMap.get(siteName) : defaultState;
                    tempParent.addChild(childTemp);
                    tempParent.setInitiallyExpanded(expandedState);
                } else {
                    Boolean expandedState = siteExpandedMap.get(siteName) != null ? siteExpandedMap.get(siteName) : defaultState;
                    SiteCamerasParent newParent = new SiteCamerasParent(siteName, serverGid);
                    newParent.setInitiallyExpanded(expandedState);
                    newParent.addChild(childTemp);
                    sitesMap.put(siteName, newParent);
                }
            }

            // run through the site parents and add them to the group list
            for (Map.Entry<String, SiteCamerasParent> siteCamerasParentEntry : sitesMap.entrySet()) {
                //sort cameras
                Collections.sort(siteCamerasParentEntry.getValue().getChildList(), (camera1, camera2) ->
                        mCollator.compare(camera1.getCamera().getName(), camera2.getCamera().getName())
                );
                // Each group's cameras are sorted by name with the collator before the group is
                // added; the map's iteration order does not matter, because the whole parent list
                // is sorted by site name next.
                tempParentList.add(siteCamerasParentEntry.getValue());
            }

            //sort groups
            Collections.sort(tempParentList, (site1, site2) -> mCollator.compare(site1.getSiteName(), site2.getSiteName()));

            // mActivity is copied to a local because release() can null it at any time. The
            // UI-thread block checks it again, since release may run before that block does.
            final MainActivity activity = mActivity;
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (mActivity == null) {
                        isSorting = false;
                        return;
                    }
                    // The parent list is replaced only on the UI thread, where the adapter's data
                    // and its notifications must change together.
                    setParentList(tempParentList, true);
                    // The saved-views row reloads from the new mSavedViews on its next bind.
                    mShouldUpdateSavedViews = true;
                    mActivity.updateCameraListCompeleted(mCameras.isEmpty());
                    
                    // An updateList call arrived during this run, so the filter runs again with
                    // the current constraint; isSorting stays true until that later run is
                    // applied.
                    if (mShouldUpdateList) {
                        mShouldUpdateList = false;
                        getFilter().filter(mSearchConstraint);
                    } else {
                        isSorting = false;
                    }
                });
            } else {
                // With no activity the list is left unchanged, but isSorting is still reset on the
                // main thread, so later updateList calls start a new filter instead of only
                // setting mShouldUpdateList.
                MainController.Companion.getInstance().postOnMainThread(() -> {
                    isSorting = false;
                });
            }
        }
    }

    @Override
    public void updateList() {
        // Coalesces requests: while a filter and grouping pass is in flight, further calls only
        // set a flag, and the finishing run triggers one more pass.
        if (isSorting) {
            mShouldUpdateList = true;
        } else {
            isSorting = true;
            // The filter is started from the main thread; its matching work runs on the Filter's
            // own worker thread.
            MainController.Companion.getInstance().postOnMainThread(() -> getFilter().filter(mSearchConstraint));
        }
    }

    public CameraListSortedBySiteAdapter(List<SiteCamerasParent> parentItemList) {
        super(parentItemList);
        mSearchConstraint = "";
        isSearching = false;
        mCameras = new ArrayList<>();
        mSavedViews = new ArrayList<>();
        // getDimension gives pixels as a float; rounding gives the snapshot size requested from
        // the controller, for example 120.4 becomes 120.
        mCameraThumbnailWidth = Math.round(MainController.Companion.getInstance().getApplicationContext().getResources().getDimension(R.dimen.listitem_camera_list_thumbnail_width));
        mCameraThumbnailHeight = Math.round(MainController.Companion.getInstance().getApplicationContext().getResources().getDimension(R.dimen.listitem_camera_list_thumbnail_height));
        mShouldUpdateSavedViews = false;
        mCollator = Collator.getInstance(Locale.getDefault());
        // PRIMARY strength makes site and camera sorting ignore case differences, so "lobby" and
        // "Lobby" sort together.
        mCollator.setStrength(Collator.PRIMARY);  //ignore case sensitive
        mLocale = Locale.getDefault();
        isSorting = false;
        mShouldUpdateList = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Header view types are sent to onCreateParentViewHolder so they get their own holders;
        // every other type goes through the library's parent and child dispatch.
        switch(viewType) {
            case TYPE_SEARCH:
                return onCreateParentViewHolder(viewGroup,viewType);
            case TYPE_SAVE_VIEWS:
                return onCreateParentViewHolder(viewGroup,viewType);
            default:
                return super.onCreateViewHolder(viewGroup,viewType);
        }
    }

    @Override
    public CameraParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int parentViewType) {
        View v;
        if (parentViewType == TYPE_SEARCH) {
            v = LayoutInflater.from(parentViewGroup.getContext()).inflate(R.layout.card_search, parentViewGroup, false);
            return new SearchViewHolder(v);
        }
        if (parentViewType == TYPE_SAVE_VIEWS) {
            v = LayoutInflater.from(parentViewGroup.getContext()).inflate(R.layout.card_saved_view_container, parentViewGroup, false);
            return new SVListViewHolder(v);
        }

        v = LayoutInflater.from(parentViewGroup.getContext()).inflate(R.layout.card_camera_group, parentViewGroup, false);
        return new SiteCameraParentViewHolder(v);
    }

    @Override
    public CameraViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int childViewType) {
        View v = LayoutInflater.from(childViewGroup.getContext()).inflate(R.layout.card_camera, childViewGroup, false);
        return new CameraViewHolder(v);
    }

    @Override
    public void onBindParentViewHolder(CameraParentViewHolder parentViewHolder, int parentPosition, SiteCamerasParent parentListItem) {

        // The concrete holder type decides what to bind, because the two placeholder parents carry
        // no data of their own.
        if (parentViewHolder instanceof SearchViewHolder) {
            bindSearchView((SearchViewHolder)parentViewHolder);
        } else if (parentViewHolder instanceof SiteCameraParentViewHolder){
            ((SiteCameraParentViewHolder) parentViewHolder).bind(parentListItem.getSiteName(), parentViewHolder.isExpanded());
        } else if (parentViewHolder instanceof SVListViewHolder){
            // The saved-views holder is kept so that removal, detach and hide events can reach it
            // later.
            mSVListViewHolder = (SVListViewHolder) parentViewHolder;
            mSVListViewHolder.bindView(mSavedViews, mSearchConstraint, mShouldUpdateSavedViews, new SVListViewHolder.SavedViewItemListener() {
                @Override
                public void onAddSavedViewBtnClicked() {
                    // The add button opens the screen for creating a saved view.
                    Intent intent = new Intent(mActivity, SavedViewCreateActivity.class);
                    mActivity.startActivity(intent);
                }

                @Override
                public void onMoreButtonClick(SavedView savedView, int position) {
                    Util.showSavedviewActionBottomSheet(mActivity, savedView, position, false, configureSavedViewActionListener(savedView));
                }

                @Override
                public void onSavedViewClicked(SavedView savedView, int position) {
                    Intent intent = new Intent(mActivity, SavedViewStreamActivity.class);
                    // The stream screen receives the saved view's id and its position in the row.
                    intent.putExtra("KEY_GID_SAVED_VIEW", savedView.getmGidSavedView().getId());
                    intent.putExtra("KEY_SAVED_VIEW_INDEX", position);
                    mActivity.startActivity(intent);
                }
            });
            // Cleared after binding, so ordinary rebinds such as scrolling do not reload saved
            // views until a regroup or updateDataSource asks for it.
            mShouldUpdateSavedViews = false;//update from updateDataSource()
        }
    }

    @Override
    public void onBindChildViewHolder(CameraViewHolder cameraViewHolder, int parentPosition, int childPosition, SiteCameraChild childListItem) {
        bindCameraView(cameraViewHolder,parentPosition,childPosition, childListItem);
    }

    private void bindSearchView(RecyclerView.ViewHolder viewHolder) {
        // Listeners are registered again on every bind, because the holder may be new or recycled.
        mSearchViewHolder = (SearchViewHolder) viewHolder;

        //if this adapter is creating a new viewHolder, update
        //the text in the search bar
        if (!mSearchConstraint.equalsIgnoreCase(mSearchViewHolder.getSearchText())) {
            mSearchViewHolder.setSearchText(mSearchConstraint);
        }

        if (isSearching) {
            // Re-show cursor in search filter field.
            mSearchViewHolder.setCursorVisible(true);
            mSearchViewHolder.requestFocus();
        }

        // The cancel button shows only when there is search text; INVISIBLE keeps its space in the
        // layout.
        int cancelButtonVisibility = mSearchConstraint.length() != 0 ? View.VISIBLE : View.INVISIBLE;
        mSearchViewHolder.setCancelButtonVisibility(cancelButtonVisibility);

        mSearchViewHolder.setOnFocusChangeListener((v,focus) -> {
            mSearchViewHolder.setCursorVisible(focus);
        });

        mSearchViewHolder.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Re-show cursor in search filter field.
                mSearchViewHolder.setCursorVisible(true);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke stores the constraint and filters again; the Filter drops pending
                // requests it has not started yet, so fast typing does not queue a pass per
                // character.
                mSearchConstraint = charSequence.toString();
                isSearching = true;
                getFilter().filter(mSearchConstraint);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Clearing resets mSearchConstraint before writing the empty text to the field.
        mSearchViewHolder.setClearSearchListener(view -> {
            mSearchConstraint = "";
            mSearchViewHolder.setSearchText(mSearchConstraint);
        });

        // On an editor action the keyboard is hidden and search mode ends; returning false leaves
        // the action unconsumed, so default handling still runs.
        mSearchViewHolder.setOnEditActionListener((v, actionId, event) -> {
            // Hide virtual keyboard and remove focus from search menu.
            mSearchViewHolder.dismissKeyboard();
            mSearchViewHolder.clearFocus();
            mSearchViewHolder.setCursorVisible(false);
            isSearching = false;
            return false;
        });
    }

    /**
     * Binds one camera row: click handling, thumbnail source, and the text fields.
     */
    private void bindCameraView(CameraViewHolder cameraViewHolder, int parentPosition, int childPosition, SiteCameraChild childListItem) {
        Camera camera = childListItem.getCamera();
        Site site = MainController.Companion.getInstance().getSite(new GidSite(
                camera.getGidCamera().getServerGid()));

        // Recycled holders may still show another camera's image, so the thumbnail is cleared
        // before the cached or fetched one is set.
        cameraViewHolder.clearThumbnail();

        cameraViewHolder.mRootView.setOnClickListener((View v) -> {
            // Taps on a camera whose site cannot be found do nothing.
            if (site == null) {
                return;
            }
            Intent intent = new Intent(mActivity, CameraStreamActivity.class);
            intent.putExtra("typeVideo", 0);
            intent.putExtra("nameCamera", camera.getCameraInfo().getName());
            intent.putExtra("idCamera", camera.getCameraInfo().getId());
            intent.putExtra("idSite", site.getServerInfo().getId());
            // The stream screen is given the current moment as its start time.
            intent.putExtra("timeRecordedStartTime", DateTime.now());

            mActivity.startActivity(intent);
        });

        String siteName = site != null ? site.getName() : "";
        Bitmap cameraImageBitmap = null;

        // Cache lookup is keyed by camera gid, but the cached image is used only when the camera
        // reports CONNECTED; otherwise the offline icon is shown.
        cameraImageBitmap = MainController.Companion.getInstance().getCameraThumbnailFromCache(camera.getGidCamera().getCameraGid());

        ConnectionResult cameraStatus= Util.getCameraConnectionStatus(camera.getGidCamera());
        if(cameraStatus.status == ConnectionResult.Status.CONNECTED) {

            // Either load from site or from cache.
            if (cameraImageBitmap == null) {
                loadThumbnailFromSite(cameraViewHolder, site, camera, parentPosition, childPosition);
            } else {
                cameraViewHolder.m_image.setImageBitmap(cameraImageBitmap);
            }
        }else{
            cameraViewHolder.m_image.setImageBitmap(Util.getBitmap(mActivity, R.drawable.ic_offlinecam));
        }

        // The current search constraint is passed along with the camera's fields.
        cameraViewHolder.bind(camera.getName(), camera.getModel(), siteName, camera.getLocation(), camera.isStallCard(), mSearchConstraint);
    }

    /**
     * Replaces any queued grouping run with a new one over the latest mCameras.
     */
    private void processData() {

        if (mSearchTask != null) {
            mSearchTask.cancel(false);
        }

        final ProcessDataRunnable runnable = new ProcessDataRunnable();
        mSearchTask = mExecutorService.submit(runnable);
    }

    /**
     * The snapshot callback may arrive after this holder has been recycled for another row. The
     * bitmap is always cached, but it is applied only if the holder's adapter position equals the
     * flat position computed from parentPosition and childPosition.
     */
    private void loadThumbnailFromSite(CameraViewHolder cameraViewHolder, Site site, Camera camera,
                                       final int parentPosition, final int childPosition) {

        if (site != null) {
            MainController.Companion.getInstance().getLiveSnapshot(camera.getGidCamera(), mCameraThumbnailWidth, mCameraThumbnailHeight,
                    false,
                    true,
                    bitmap -> {
                        // After release() the result is dropped without caching or binding.
                        if (mActivity != null) {
                            addBitmapToMemoryCache(camera.getGidCamera().getCameraGid(), bitmap);

                            boolean shouldApply = false;
                            if (cameraViewHolder != null) {
                                int index = 0;
                                // Every earlier parent counts as one row plus all its children.
                                // Example: parents 0 and 1 have no children and parent 2 has 3
                                // cameras; for parentPosition 3, childPosition 1 the index is 1 +
                                // 1 + 4 = 6 and the target position is 6 + 2 = 8.
                                for (int i = 0; i < parentPosition; i++) {
                                    //+1 because we need the parent offset too, +1 below for the index of the cameratviewholder
                                    index += getParentList().get(i).getChildList().size() + 1;
                                }
                                int correctChildAdapterPosition = index + (childPosition + 1);
                                shouldApply = cameraViewHolder.getAdapterPosition() == correctChildAdapterPosition;
                            }
                            if (shouldApply) {
                                // The snapshot callback's thread is not assumed to be the UI
                                // thread, so the view is updated through runOnUiThread.
                                mActivity.runOnUiThread(() -> bindThumbnailFromSite(cameraViewHolder, bitmap));
                            }
                        }
                    },
                    errorBundle -> mLogger.warn(errorBundle.getErrorMessage()));
        } else {
            mLogger.info("Site is null");
        }
    }

    private void bindThumbnailFromSite(CameraViewHolder cameraViewHolder, Bitmap bitmap) {
        cameraViewHolder.m_image.setImageBitmap(bitmap);
        // A freshly fetched thumbnail fades in; cached thumbnails are set directly in
        // bindCameraView without animation.
        Animation anim = AnimationUtils.loadAnimation(ACCApplication.getInstance(), R.anim.fadein_imageview);
        setAnimation(cameraViewHolder.m_image, anim);
    }

    private void setAnimation(View viewToAnimate, Animation animation) {
        viewToAnimate.startAnimation(animation);
    }
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        MainController.Companion.getInstance().addCameraThumbnailToCache(key, bitmap);
    }

    /**
     * Only stores the constraint and ends search mode; the list changes on the next updateList or
     * filter call.
     */
    @Override
    public void setConstraint(String constraint) {
        mSearchConstraint = constraint;
        isSearching = false;
    }

    @Override
    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public String getConstraint() {
        return mSearchConstraint;
    }

    @Override
    public Filter getFilter() {
        // The Filter is created once and reused, so its internal request queue is shared by every
        // caller.
        if (null == mSearchFilter) {
            mSearchFilter = new Filter(){
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {

                    FilterResults results = new FilterResults();
                    ArrayList<Camera> cameraResultsList = new ArrayList<>();
                    ArrayList<SavedView> savedViewResultsList  = new ArrayList<>();


                    Locale locale = mLocale;
                    // All cameras are copied into a new list before matching; saved views are used
                    // as returned, and their search result panel ids are written to in place.
                    ArrayList<Camera> allCameraList = new ArrayList<>(MainController.Companion.getInstance().getAllCamerasSync());
                    ArrayList<SavedView> allSavedViews = MainController.Companion.getInstance().getAllSavedViewSync();

                    //No filter, fill list to show everything.
                    if (charSequence == null || charSequence.length() == 0) {
                        cameraResultsList.addAll(allCameraList);
                        savedViewResultsList.addAll(allSavedViews);

                        // In case we detect that there is no constraint, clean the search text previously
                        // calculated result.
                        for (SavedView savedView : allSavedViews) {
                            savedView.getSearchResultPanelIds().clear();
                        }
                    } else {
                        // The constraint is lowercased with the same locale as the fields and
                        // trimmed, so "  Lobby " matches as "lobby" against name, model, location
                        // and site name.
                        String filterString = charSequence.toString().toLowerCase(locale).trim();

                        //Perform camera list filtering.
                        for (Camera camera : allCameraList) {
                            String strName = camera.getName().toLowerCase(locale),
                                    strModel = camera.getModel().toLowerCase(locale),
                                    strLocation = camera.getLocation().toLowerCase(locale);

                            Site site = MainController.Companion.getInstance().getSite(new GidSite(
                                            camera.getGidCamera().getServerGid()));
                            String strSiteName = site != null ? site.getName().toLowerCase(locale) : "";

                            if (strName.contains(filterString) ||
                                    strSiteName.contains(filterString) ||
                                    strLocation.contains(filterString) ||
                                    strModel.contains(filterString)) {
                                cameraResultsList.add(camera);
                            }
                        }

                        //Perform saved view search filtering
                        for (SavedView savedView : allSavedViews) {
                            //Clear all previous content here to ensure correct result.
                            ArrayList<Integer> searchResultPanelIdList = savedView.getSearchResultPanelIds();
                            searchResultPanelIdList.clear();

                            // A saved view is added at most once, on a name match or on the first
                            // panel whose camera name matches; matching panel ids are collected
                            // even when the name already matched.
                            boolean isSavedViewAdded = false;

                            // Check if saved view name matches.
                            if (savedView.getName().toLowerCase(locale).contains(filterString)) {
                                // Add savedView to list but do not added camera tile list.
                                savedViewResultsList.add(savedView);
                                isSavedViewAdded = true;
                            }

                            // Search through the panels of the saved view to see if camera inside the panels match.
                            for (SVPanel panel : savedView.getPanels()) {
                                if (panel.getCamera().getName().toLowerCase(locale).contains(filterString)) {
                                    // Add panel to list for post-processing.
                                    searchResultPanelIdList.add(panel.getId());

                                    // If this savedView is not added to the list before, add to it.
                                    if (!isSavedViewAdded) {
                                        savedViewResultsList.add(savedView);
                                        isSavedViewAdded = true;
                                    }
                                }
                            }
                        }
                    }

                    results.values = new CameraListSearchResult(cameraResultsList, savedViewResultsList);
                    // count is the number of cameras plus the number of saved views matched.
                    results.count = cameraResultsList.size() + savedViewResultsList.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread; stores the matched lists and starts regrouping. Null
                    // values leave the list unchanged.
                    CameraListSearchResult cameraListSearchResult = (CameraListSearchResult) filterResults.values;
                    if (cameraListSearchResult != null) {
                        mCameras = cameraListSearchResult.getmCameras();
                        mSavedViews = cameraListSearchResult.getmSavedViews();
                        processData();
                    }
                }
            };
        }
        return mSearchFilter;
    }

    @Override
    public int getItemViewType(int position) {
        // Handle search view type.
        if (position == 0) {
            return TYPE_SEARCH;
        }

        //handle saved view type
        if (1 == position) {
          return TYPE_SAVE_VIEWS;
        }

        return super.getItemViewType(position);
    }

    @Override
    public void dismissKeyboard() {
        if (mSearchViewHolder != null) {
            mSearchViewHolder.dismissKeyboard();
            mSearchViewHolder.clearFocus();
            isSearching = false;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Tracks the saved-views holder while it is on screen.
        if (holder instanceof SVListViewHolder) {
            mSVListViewHolder = (SVListViewHolder) holder;
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // On detach its thumbnail loader is disabled and the reference dropped, so later removals
        // and hide events do not reach an off-screen holder.
        if(holder instanceof SVListViewHolder){
            ((SVListViewHolder) holder).disableThumbnailLoader();
            mSVListViewHolder = null;
        }
    }

    @Override
    protected void parentExpandedFromViewHolder(int flatParentPosition) {
        super.parentExpandedFromViewHolder(flatParentPosition);

        // The expanded state is written onto the site's parent so the next regroup restores it;
        // positions 0 and 1 are the header placeholders and are skipped.
        if (flatParentPosition != 0 && 1 != flatParentPosition) {
            mFlatItemList.get(flatParentPosition).getParent().setInitiallyExpanded(true);
        }
    }

    @Override
    protected void parentCollapsedFromViewHolder(int flatParentPosition) {
        super.parentCollapsedFromViewHolder(flatParentPosition);

        // Same as on expand, recording the collapsed state for the next regroup.
        if (flatParentPosition != 0 && 1 != flatParentPosition) {
            mFlatItemList.get(flatParentPosition).getParent().setInitiallyExpanded(false);
        }
    }

    /**
     * This function needs to be called to break the strong reference made by inner class and the
     * activity context.
     *
     */
    @Override
    public void release() {
        mActivity = null;
    }

    @Override
    public void handleHiddenChanged(boolean hidden) {
        // Saved-view thumbnail loading stops when the screen is hidden; nothing is done when it
        // becomes visible again.
        if (mSVListViewHolder != null && hidden) {
            mSVListViewHolder.disableThumbnailLoader();
        }
    }

    @Override
    public void updateDataSource(boolean shouldUpdateSavedviews) {
        // Rebinds every row; passing true makes the saved-views row reload its data when it binds.
        mShouldUpdateSavedViews = shouldUpdateSavedviews;
        notifyDataSetChanged();
    }

    /**
     * Builds the bottom-sheet actions for one saved view, capturing that view for rename and
     * remove.
     */
    private BottomSheetSavedViewActionListener configureSavedViewActionListener(SavedView savedView) {
        return new BottomSheetSavedViewActionListener() {
            @Override
            public void onRenameClick() {
                DialogFragmentRenameSavedView dialog = DialogFactory.getDialogFragmentRenameSavedView(
                        ACCApplication.getInstance().getString(R.string.savedview_action_dialog_rename) + " " + savedView.getName(),
                        savedView.getName());

                // The new name is set on the saved view in memory, and the saved-views row is then
                // forced to reload.
                dialog.setOnPositiveListener(modifiedName -> {
                    savedView.setName(modifiedName);
                    updateDataSource(true); //force update on saved view
                });
                dialog.show(mActivity.getSupportFragmentManager(), "RENAME_SAVED_VIEW_DIALOG_TAG");
            }

            @Override
            public void onRemoveClick(int position) {
                DialogFactory.getDialogFragmentConfirmation(
                        mActivity.getString(R.string.savedview_action_dialog_remove) + " " + savedView.getName(),
                        mActivity.getString(R.string.savedview_dialog_delete_confirmation_title),
                        mActivity.getString(R.string.savedview_dialog_delete_pos_btn_title),
                        response -> {
                            // A confirmed removal is only passed to the saved-views row if it is
                            // attached; the negative button does nothing.
                            if (mSVListViewHolder != null) {
                                mSVListViewHolder.notifyItemRemove(position);
                            }
                        },
                        mActivity.getString(R.string.savedview_dialog_delete_neg_btn_title),
                        response -> {})
                        .show(mActivity.getSupportFragmentManager(), "Delete_SV");
            }

            @Override
            public void onModifyCamerasClick() {

            }
        };
    }
}
