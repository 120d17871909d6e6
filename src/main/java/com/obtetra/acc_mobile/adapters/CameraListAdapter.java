/*
 * Drives a recycler list whose row 0 is a search card, row 1 a saved-views card, and each later
 * row one camera card. Typing stores the text and calls updateList. updateList filters and sorts
 * on a single background thread, then swaps in the cameras and saved views on the UI thread and
 * rebinds every row. Calls that arrive during a sort only set a flag, so they collapse into one
 * follow-up sort. Thumbnails come from a shared cache or, for connected cameras, from a live
 * snapshot that is cached and faded in if the row still shows that position. setActivity must
 * supply the host before any callback can start a screen, and release clears it.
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

import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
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
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adapter backing the camera list recycler view
 */
public class CameraListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ICameraListAdapter {

    /**
     * View type ids returned by getItemViewType: position 0 is the search card, position 1 the
     * saved views card, and every other position a camera card.
     */
    private static final int TYPE_SEARCH = 0;
    private static final int TYPE_SAVE_VIEWS = 1;
    private static final int TYPE_CAMERA = 2;

    /**
     * Host activity, null until setActivity and again after release; the background sort and
     * snapshot callbacks check it before touching the UI.
     */
    private MainActivity mActivity;

    /**
     * Result of the last background sort, replaced as a whole on the UI thread; index i is shown
     * at adapter position i + 2.
     */
    private ArrayList<Camera> mCameras = new ArrayList<>();

    /**
     * A single thread, so sorts run one at a time in the order they are submitted.
     */
    private final ExecutorService mExecutorService;
    // saved views
    private ArrayList<SavedView> mSavedViews = new ArrayList<>();
    /**
     * Saved views card holder while it is attached; it is cleared on detach, so every user
     * null-checks it.
     */
    private SVListViewHolder mSVListViewHolder;

    // search components
    private SearchViewHolder mSearchViewHolder;
    private final LogUtils mLogger;
    /**
     * Thumbnail size in pixels, requested for live snapshots.
     */
    private int mCameraThumbnailWidth;
    private int mCameraThumbnailHeight;
    /**
     * Current search text, used to filter the sort and to highlight matches; bindSearchView calls
     * methods on it, so it must not be null.
     */
    private String mSearchConstraint;

    /**
     * Tells the next bindSavedView to reload the card; that bind resets it to false.
     */
    private boolean mShouldUpdateSavedViews;
    /**
     * Set when updateList is called while a sort is running, so exactly one more sort runs when
     * the current one finishes.
     */
    private boolean mShouldRefreshList;

    /**
     * True while the user is typing, so a rebind after the sort restores the cursor and focus in
     * the search field; setConstraint, dismissKeyboard and the editor action clear it.
     */
    private boolean isSearching;
    /**
     * True from submitting a sort until the UI-thread callback finds no pending refresh.
     */
    private boolean isSorting;

    /**
     * Ordering passed to every sort, fixed at construction.
     */
    private Comparator<Camera> mSortCameraComparator;
    /**
     * Locale captured once at construction and passed to every sort.
     */
    private final Locale mLocale;

    /**
     * Reads dimensions through MainController's application context, so the controller must be
     * ready before the adapter is built.
     */
    public CameraListAdapter(Comparator<Camera> sortCameraComparator) {
        mSearchConstraint = "";
        isSearching = false;
        isSorting = false;
        mLogger = LogUtils.getLogger(getClass());
        mExecutorService = Executors.newSingleThreadExecutor();
        // getDimension returns float pixels, so the size is rounded, e.g. 120.6 becomes 121.
        mCameraThumbnailWidth = Math.round(MainController.Companion.getInstance().getApplicationContext().getResources().getDimension(R.dimen.listitem_camera_list_thumbnail_width));
        mCameraThumbnailHeight = Math.round(MainController.Companion.getInstance().getApplicationContext().getResources().getDimension(R.dimen.listitem_camera_list_thumbnail_height));
        mSortCameraComparator = sortCameraComparator;
        mShouldUpdateSavedViews = false;
        mShouldRefreshList = false;
        mLocale = Locale.getDefault();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == TYPE_SEARCH) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_search, parent, false);
            viewHolder = new SearchViewHolder(v);
        }
        else if (viewType == TYPE_SAVE_VIEWS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_saved_view_container, parent, false);
            viewHolder = new SVListViewHolder(v);
        }
        else if (viewType == TYPE_CAMERA) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_camera, parent, false);
            viewHolder = new CameraViewHolder(v);
        }
        else {
            // default view just in case
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_camera, parent, false);
            viewHolder = new CameraViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatch goes by holder class; positions 0 and 1 get their special holders through
        // getItemViewType.
        if (holder instanceof CameraViewHolder) {
            bindCameraView(holder, position);
        }
        else if (holder instanceof SearchViewHolder) {
            bindSearchView(holder);
        }
        else if (holder instanceof SVListViewHolder){
            // The saved views card is filtered by the same search text as the cameras.
            bindSavedView(holder, mSearchConstraint);
        }
        else {
            mLogger.warn("Could not bind view");
        }
    }

    @Override
    public void handleHiddenChanged(boolean isHidden) {
        // Only hiding stops the thumbnail loader; becoming visible leaves the holder as it is.
        if (mSVListViewHolder != null && isHidden) {
            mSVListViewHolder.disableThumbnailLoader();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 cameras getItemCount is 5, and positions 2 to 4 map to camera indexes 0
        // to 2.
        int itemType = TYPE_CAMERA;
        // Position 0 is the search card, position 1 the saved views card
        if (position == 0) {
            itemType = TYPE_SEARCH;
        }
        else if (1 == position) {
            itemType = TYPE_SAVE_VIEWS;
        }
        return itemType;
    }

    @Override
    public void updateDataSource(boolean shouldUpdateSavedViews) {
        // The next bindSavedView reads this flag; notifyDataSetChanged rebinds every row,
        // including the saved views card.
        mShouldUpdateSavedViews = shouldUpdateSavedViews;
        // notify that the data source has changed
        notifyDataSetChanged();
    }

    // bind the saved views box
    private void bindSavedView(RecyclerView.ViewHolder viewHolder, String searchString) {
        // Kept so the remove dialog and handleHiddenChanged can reach the card.
        mSVListViewHolder = (SVListViewHolder)viewHolder;

        // The flag lets the card reload its items only after the data has changed.
        mSVListViewHolder.bindView(mSavedViews, searchString, mShouldUpdateSavedViews, new SVListViewHolder.SavedViewItemListener() {
            @Override
            public void onAddSavedViewBtnClicked() {
                Intent saveViewIntent = new Intent(mActivity, SavedViewCreateActivity.class);
                mActivity.startActivity(saveViewIntent);
            }

            @Override
            public void onMoreButtonClick(SavedView savedView, int position) {
                // configureSavedViewActionListener wires the bottom sheet's actions to this saved
                // view.
                Util.showSavedviewActionBottomSheet(mActivity, savedView, position, false, configureSavedViewActionListener(savedView));
            }

            @Override
            public void onSavedViewClicked(SavedView savedView, int index) {
                Intent intent = new Intent(mActivity, SavedViewStreamActivity.class);
                // The stream screen receives the saved view id and its index in the card.
                intent.putExtra("KEY_GID_SAVED_VIEW", savedView.getmGidSavedView().getId());
                intent.putExtra("KEY_SAVED_VIEW_INDEX", index);
                mActivity.startActivity(intent);
            }
        });
        // Reset so that later rebinds, such as scrolling back, do not reload the saved views until
        // the next updateDataSource(true).
        mShouldUpdateSavedViews = false;
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        if (holder instanceof CameraViewHolder) {
            // the holder is detached from the window so remove the animation and click listener
            final CameraViewHolder vh = (CameraViewHolder)holder;
            // Stops any running fade-in and drops the click listener, so a recycled holder keeps
            // no reference to its old camera and site.
            vh.clearAnimation();
            vh.mRootView.setOnClickListener(null);
        }
        else if (holder instanceof SVListViewHolder) {
            ((SVListViewHolder)holder).disableThumbnailLoader();
            // Nulled so dialog and hidden-state callbacks skip a detached card.
            mSVListViewHolder = null;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof SVListViewHolder) {
            // Restores the reference that detach cleared when the card scrolls back into view.
            mSVListViewHolder = (SVListViewHolder)holder;
        }
    }

    @Override
    public int getItemCount() {
        // The two fixed cards are always present, so the count is at least 2 even with no cameras.
        return mCameras.size() + 2;
    }

    @Override
    public void updateList() {
        // While a sort runs, only mark that another sort is needed; any number of calls here lead
        // to one rerun.
        if (isSorting) {
            mShouldRefreshList = true;
        } else {
            isSorting = true;
            // isSorting is set before the task is queued, so a call that arrives while the task
            // waits is also coalesced.
            mExecutorService.execute(configSortCameraRunable());
        }
    }
    private Runnable configSortCameraRunable() {
        // Runs on the executor thread. It reads all saved views and a new ArrayList copy of all
        // cameras synchronously, then filters them by the current constraint and orders them with
        // the comparator.
        return () -> {
            // filter and sort in the background, then update the UI
            final CameraListSearchResult result = Util.sortCameraList(MainController.Companion.getInstance().getAllSavedViewSync(),
                    new ArrayList<>(MainController.Companion.getInstance().getAllCamerasSync()), mSearchConstraint, mLocale, mSortCameraComparator);
            // If no activity is set, the result is not applied.
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    // Both lists are swapped on the UI thread, so the bind methods never see one
                    // list updated without the other.
                    mCameras = result.getmCameras();
                    mSavedViews = result.getmSavedViews();
                    updateDataSource(true);
                    if (mActivity != null) {
                        // Checked again because release may run between posting this block and
                        // running it.
                        mActivity.updateCameraListCompeleted(mCameras.isEmpty());
                    }
                    // A pending request starts another sort with the latest constraint and keeps
                    // isSorting true; otherwise the sort cycle ends.
                    if (mShouldRefreshList) {
                        mShouldRefreshList = false;
                        mExecutorService.execute(configSortCameraRunable());
                    } else {
                        isSorting = false;
                    }
                });
            }
        };
    }

    @Override
    public void setConstraint(String constraint) {
        // Only stores the text and does not start a sort; the caller must call updateList.
        // Clearing isSearching stops the next rebind from grabbing focus.
        mSearchConstraint = constraint;
        isSearching = false;
    }

    @Override
    public String getConstraint() {
        return mSearchConstraint;
    }

    @Override
    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void dismissKeyboard() {
        // dismiss keyboard
        if (mSearchViewHolder != null) {
            // Does nothing if the search card was never bound.
            mSearchViewHolder.dismissKeyboard();
            mSearchViewHolder.clearFocus();
            isSearching = false;
        }
    }

    @Override
    public void release() {
        // The background sort and snapshot callbacks check this field and skip UI work once it is
        // null.
        mActivity = null;
    }

    private void bindCameraView(RecyclerView.ViewHolder viewHolder, int position) {
        /* minus 2 because the first two positions are taken up by the search card and the saved views card */
        final Camera camera = mCameras.get(position - 2);
        CameraViewHolder cameraViewHolder = (CameraViewHolder) viewHolder;
        // The site is looked up by the camera's server id. If it is null, a tap does nothing, the
        // site name is empty and no snapshot is requested.
        final Site site = MainController.Companion.getInstance().getSite(new GidSite(camera.getGidCamera().getServerGid()));

        // Cleared first so a recycled holder does not show the previous camera's image while this
        // one loads.
        cameraViewHolder.clearThumbnail();

        cameraViewHolder.mRootView.setOnClickListener(v -> {
            if (site != null) {
                Util.startLiveVideo(mActivity, camera.getName(), camera.getGidCamera().getCameraGid(),
                                                              site.getGidServer().getServerGid(), Constant.LIVE_STREAM_INTENT.DEFAULT);
            }
        });

        String siteName = "";
        if (site != null) {
            siteName = site.getName();
        }

        // Offline cameras get a placeholder; connected cameras use the cache, or a live snapshot
        // on a cache miss.
        if (Util.getCameraConnectionStatus(camera.getGidCamera()).status == ConnectionResult.Status.CONNECTED) {
            Bitmap cameraThumbnail = MainController.Companion.getInstance().getCameraThumbnailFromCache(camera.getGidCamera().getCameraGid());
            if (cameraThumbnail == null) {
                // The position is passed so a late callback can check that the holder still shows
                // this row.
                loadThumbnailFromSite(cameraViewHolder, site, camera, position);
            } else {
                cameraViewHolder.m_image.setImageBitmap(cameraThumbnail);
            }
        } else {
            cameraViewHolder.m_image.setImageBitmap(Util.getBitmap(mActivity, R.drawable.ic_offlinecam));
        }

        // The search text is passed so matching parts of each field are highlighted.
        cameraViewHolder.bind(camera.getName(), camera.getModel(), siteName, camera.getLocation(), camera.isStallCard(), mSearchConstraint);
    }

    private void bindSearchView(RecyclerView.ViewHolder viewHolder) {
        // bind search text view
        mSearchViewHolder = (SearchViewHolder)viewHolder;

        // set search text
        if (!mSearchConstraint.equalsIgnoreCase(mSearchViewHolder.getSearchText())) {
            // The shown text is replaced only when it differs ignoring case, so a rebind leaves
            // matching text as the user typed it.
            mSearchViewHolder.setSearchText(mSearchConstraint);
        }

        // show the cursor only while the search field has focus
        mSearchViewHolder.setOnFocusChangeListener((view, hasFocus) -> {
            mSearchViewHolder.setCursorVisible(hasFocus);
        });

        mSearchViewHolder.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // cursor is visible when changing the text
                mSearchViewHolder.setCursorVisible(true);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke stores the text and requests a sort; fast typing is coalesced by
                // updateList.
                mSearchConstraint = charSequence.toString();
                // Makes the rebind that follows the sort keep focus and the cursor in the field.
                isSearching = true;
                updateList();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // clear the search text when clicking the clear icon
        mSearchViewHolder.setClearSearchListener(v -> {
            // clear search text
            mSearchConstraint = "";
            // The stored constraint is reset before the field is updated.
            mSearchViewHolder.setSearchText(mSearchConstraint);
            // clear focus
            mSearchViewHolder.clearFocus();
        });

        // Returning false leaves the action unconsumed, so the default handling for the IME action
        // still runs.
        mSearchViewHolder.setOnEditActionListener((v, actionID, event) -> {
            // hide keyboard
            mSearchViewHolder.dismissKeyboard();
            mSearchViewHolder.clearFocus();
            mSearchViewHolder.setCursorVisible(false);
            isSearching = false;
            return false;
        });

        // Example: an empty constraint gives INVISIBLE and "cam" gives VISIBLE; INVISIBLE keeps
        // the button's layout space.
        int clearButtonVisibility = mSearchConstraint.length() != 0 ? View.VISIBLE : View.INVISIBLE;
        mSearchViewHolder.setCancelButtonVisibility(clearButtonVisibility);
        // Keeps the user typing across the notifyDataSetChanged rebinds that each sort triggers.
        if (isSearching) {
            mSearchViewHolder.setCursorVisible(true);
            mSearchViewHolder.requestFocus();
        }
    }

    /**
     * Requests nothing when site is null. The callback is handled through runOnUiThread before it
     * touches views.
     */
    private void loadThumbnailFromSite(final CameraViewHolder cameraViewHolder, final Site site, final Camera camera, final int position) {

        if (site != null) {
            MainController.Companion.getInstance().getLiveSnapshot(camera.getGidCamera()
                    , mCameraThumbnailWidth
                    , mCameraThumbnailHeight
                    , false
                    , true
                    , bitmap -> {
                        // check to see if activity exists
                        if (mActivity != null && bitmap != null) {
                            // The bitmap is cached even if the row has since moved, so the next
                            // bind of this camera uses the cache.
                            addBitmapToMemoryCache(camera.getGidCamera().getCameraGid(), bitmap);

                            // Example: a request made for position 5 whose holder now shows
                            // position 8 gets 8 back, so the image is not drawn into the wrong
                            // row.
                            boolean shouldUpdateThumbnail = (cameraViewHolder != null && cameraViewHolder.getAdapterPosition() == position);
                            if(shouldUpdateThumbnail) {
                                mActivity.runOnUiThread(() -> {
                                    this.bindThumbnailFromSite(cameraViewHolder, bitmap);
                                });
                            }
                        }
                    }
                    , errorBundle -> {
                        // Errors are only logged, and the thumbnail stays cleared.
                        mLogger.warn(errorBundle.getErrorMessage());
                    });
        }
    }

    private void bindThumbnailFromSite(CameraViewHolder cameraViewHolder, Bitmap bitmap) {
        cameraViewHolder.m_image.setImageBitmap(bitmap);
        // fade in the new thumbnail
        Animation animation = AnimationUtils.loadAnimation(ACCApplication.getInstance(), R.anim.fadein_imageview);
        this.setAnimation(cameraViewHolder.m_image, animation);
    }

    private void setAnimation(View viewToAnimate, Animation animation) {
        viewToAnimate.startAnimation(animation);
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // A shared cache keyed by camera gid, read back in bindCameraView.
        MainController.Companion.getInstance().addCameraThumbnailToCache(key, bitmap);
    }

    private BottomSheetSavedViewActionListener configureSavedViewActionListener(SavedView savedView) {
        return new BottomSheetSavedViewActionListener() {
            @Override
            public void onRenameClick() {
                // Example: the rename label plus a space plus the current name.
                String title = ACCApplication.getInstance().getString(R.string.savedview_action_dialog_rename) + " " + savedView.getName();
                DialogFragmentRenameSavedView dialogFragmentRenameSavedView = DialogFactory.getDialogFragmentRenameSavedView(title, savedView.getName());
                dialogFragmentRenameSavedView.setOnPositiveListener(response -> {
                    // Updates the object's name and rebinds with a reload of the saved views card.
                    savedView.setName(response);
                    updateDataSource(true);
                });
                dialogFragmentRenameSavedView.show(mActivity.getSupportFragmentManager(), "RENAME_SAVED_VIEW_DIALOG_TAG");
            }

            @Override
            public void onRemoveClick(final int position) {
                String title = mActivity.getString(R.string.savedview_action_dialog_remove) + " " + savedView.getName();
                String msg = mActivity.getString(R.string.savedview_dialog_delete_confirmation_title);
                String pos = mActivity.getString(R.string.savedview_dialog_delete_pos_btn_title);
                String neg = mActivity.getString(R.string.savedview_dialog_delete_neg_btn_title);
                DialogFactory.getDialogFragmentConfirmation(title, msg, pos,
                        response -> {
                            // On confirm, removes the item from the card only while it is
                            // attached; mSavedViews is not changed here.
                            if(mSVListViewHolder != null) {
                                mSVListViewHolder.notifyItemRemove(position);
                            }
                        }, neg, error -> {
                        }).show(mActivity.getSupportFragmentManager(), "Delete_SV");
            }

            @Override
            public void onModifyCamerasClick() {
            }
        };
    }
}
