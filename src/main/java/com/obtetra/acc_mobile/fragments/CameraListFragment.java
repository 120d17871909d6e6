/*
 * Shows the camera list in one RecyclerView and switches it between three adapters, one for each
 * ordering: by name, by location then name, or by site. The ordering comes from the camera filter
 * stored in MainController, and a bottom sheet opened from the filter menu item changes it.
 * onCreate builds the adapters and the collator, onCreateView finds the views, and
 * onActivityCreated attaches the layout manager and the adapter that matches the filter.
 * mCurrentAdapter is the shared state that the lifecycle callbacks and the public methods all
 * forward to, so it must be set before onStop, onHiddenChanged or any public method runs.
 * Pull-to-refresh asks MainController to reload the cameras, and onUpdateCameraListCompleted ends
 * the spinner and shows or hides the empty-state text.
 */
package com.obtetra.acc_mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.adapters.CameraListAdapter;
import com.obtetra.acc_mobile.adapters.CameraListSortedBySiteAdapter;
import com.obtetra.acc_mobile.adapters.ICameraListAdapter;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.dialog.BottomSheetCameraFilter;
import com.obtetra.acc_mobile.commons.dialog.BottomSheetCameraFilterListener;
import com.obtetra.acc_mobile.utils.DeviceUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class CameraListFragment extends Fragment {
  /**
   * Locale-aware comparer shared by both comparators below; it is read when a comparison runs, not
   * when an adapter is built.
   */
  private Collator mCollator;
  private BottomSheetCameraFilter mBottomSheetCameraFilter;
  /**
   * Selected ordering; read from MainController in onCreate and written back by setFilter.
   */
  private BottomSheetCameraFilter.CameraFilter mFilter;

    // The Current Camera Adapter
    private ICameraListAdapter mCurrentAdapter;

    // Camera List Adapters
    private CameraListAdapter mSortedByNameAdapter;
    private CameraListAdapter mSortedByLocationAdapter;
    private CameraListSortedBySiteAdapter mSortedBySiteAdapter;

    private TextView mEmptyState;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Handler mHandler;

    /**
     * Despite its name this is a grid manager, created with one span so it lays out as a
     * single-column list.
     */
    private NonPredictiveAnimationGridLayoutManager mLinearLayoutManager;

  public static CameraListFragment newInstance() {
    final CameraListFragment fragment = new CameraListFragment();
    final Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Used in place of a plain GridLayoutManager; because supportsPredictiveItemAnimations returns
   * false, RecyclerView runs simple item animations without the predictive pre-layout pass.
   */
  private static class NonPredictiveAnimationGridLayoutManager extends GridLayoutManager {

    /**
     * This class is a subclass of GridLayoutManager that disables predictive item animations.
     */

    public NonPredictiveAnimationGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NonPredictiveAnimationGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
    }

    public NonPredictiveAnimationGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
      super(context, spanCount, orientation, reverseLayout);

    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
      return false;
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Loaded before the adapters so that configureRecyclerView can pick the matching adapter
    // later.
    mFilter = MainController.Companion.getInstance().getCameraFilter();

    mSortedByNameAdapter = new CameraListAdapter(
      (lhs, rhs) -> mCollator.compare(lhs.getName(), rhs.getName())
    );

    mSortedByLocationAdapter = new CameraListAdapter(
      (lhs, rhs) -> {
        // Sorts first by location; two cameras with the same location, such as "Lobby", fall back
        // to comparing names.
        int compareVal = mCollator.compare(lhs.getLocation(), rhs.getLocation());
        if (compareVal == 0)
        {
          compareVal = mCollator.compare(lhs.getName(), rhs.getName());
        }
        return compareVal;
      }
    );

    // The site adapter is built with an empty list and gets no comparator here.
    mSortedBySiteAdapter = new CameraListSortedBySiteAdapter(new ArrayList<>());

    // Set up the Locale-based Collator used to order the camera names in the Camera List
    mCollator = Collator.getInstance(Locale.getDefault());
    // PRIMARY strength compares base letters only, so "camera a" and "Camera A" compare equal and
    // sort side by side.
    mCollator.setStrength(Collator.PRIMARY);

    // Keeps this instance, with its adapters and filter, across configuration changes instead of
    // recreating it.
    setRetainInstance(true);

    try {
      setHasOptionsMenu(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View layout = inflater.inflate(R.layout.fragment_camera_list, container, false);

    mSwipeRefreshLayout = layout.findViewById(R.id.fragment_cameralist_swipe_refresh_layout);
    mRecyclerView = layout.findViewById(R.id.fragment_cameralist_recyclerview);
    mBottomSheetCameraFilter = configureBottomSheetCameraFilter();
    mEmptyState = layout.findViewById(R.id.fragment_cameralist_empty_state);
    DeviceUtil.adjustViewgroupHeightForTransparentNavBar(getActivity(), mRecyclerView, MainController.Companion.getInstance().getHasSoftwareKeyboard());

    // Each adapter receives the hosting activity, which is assumed to be a MainActivity; any other
    // host fails the cast.
    mSortedBySiteAdapter.setActivity((MainActivity) getActivity());
    mSortedByLocationAdapter.setActivity((MainActivity) getActivity());
    mSortedByNameAdapter.setActivity((MainActivity) getActivity());

    return layout;
  }

  private BottomSheetCameraFilter configureBottomSheetCameraFilter() {
    final View bottomSheetView = getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_camera_filter, null);
    final BottomSheetCameraFilterListener cameraFilterListener = configureCameraFilterListener();
    final BottomSheetCameraFilter bottomSheetCameraFilter = new BottomSheetCameraFilter(getActivity(), cameraFilterListener);

    bottomSheetCameraFilter.setContentView(bottomSheetView);
    return bottomSheetCameraFilter;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Created here rather than in onCreate because each new view hierarchy needs its own layout
    // manager.
    mLinearLayoutManager = new NonPredictiveAnimationGridLayoutManager(getActivity(), 1);

    configureSwipeRefreshLayout(mSwipeRefreshLayout);
    configureRecyclerView(mRecyclerView, mLinearLayoutManager);
  }

  @Override
  public void onStart() {
    // A fresh Handler is made on every start and cleared in onStop.
    mHandler = new Handler();

    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();

    // A null token removes every pending callback and message on the handler.
    mHandler.removeCallbacksAndMessages(null);
    // Closes the keyboard, then tells the current adapter that the list is now hidden.
    mCurrentAdapter.dismissKeyboard();
    mCurrentAdapter.updateDataSource(false);
    mCurrentAdapter.handleHiddenChanged(true);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
      // Forwards the fragment's visibility to the adapter now on screen.
      mCurrentAdapter.handleHiddenChanged(hidden);
      super.onHiddenChanged(hidden);
  }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_camera_list, menu);
    }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_filter:
        // Tell the dialog which filter is currently selected
        mBottomSheetCameraFilter.show(mFilter);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

    public void dismissKeyboard() {
        mCurrentAdapter.dismissKeyboard();
    }

    public void updateList() {
        mCurrentAdapter.updateList();
    }

  public void onUpdateCameraListCompleted(final boolean shouldShowEmptyState) {
      // INVISIBLE rather than GONE keeps the empty-state view's space in the layout.
      final int emptyStateVisibility = shouldShowEmptyState ? View.VISIBLE : View.INVISIBLE;
      mEmptyState.setVisibility(emptyStateVisibility);
    // Ends the pull-to-refresh spinner started in handlePullToRefresh.
    mSwipeRefreshLayout.setRefreshing(false);
  }

  private BottomSheetCameraFilterListener configureCameraFilterListener() {
      return (selectedFilter) -> {
      // Does nothing when the same ordering is picked again or when the sheet has not been built
      // yet.
      if (mBottomSheetCameraFilter != null && mFilter != selectedFilter) {
          if (mFilter == selectedFilter) {
              return;
          }

          // Stores the new filter both here and in MainController before the adapters change.
          setFilter(selectedFilter);
          // Keep retained fragment adapters up to date with temporarily
          // applied filter property, then dismiss the dialog.
          mSortedByNameAdapter.setConstraint(mCurrentAdapter.getConstraint());
          mSortedByNameAdapter.updateList();
          mSortedByLocationAdapter.setConstraint(mCurrentAdapter.getConstraint());
          mSortedByLocationAdapter.updateList();
          mSortedBySiteAdapter.setConstraint(mCurrentAdapter.getConstraint());
          mSortedBySiteAdapter.updateList();
          // The sheet is dismissed before the RecyclerView swaps adapters.
          mBottomSheetCameraFilter.dismiss();

          updateAdapter(selectedFilter);
        }
      };
    }

    private void updateAdapter(BottomSheetCameraFilter.CameraFilter selectedFilter) {
        // Marks the outgoing adapter hidden before it is replaced.
        mCurrentAdapter.handleHiddenChanged(true);

        if (selectedFilter == BottomSheetCameraFilter.CameraFilter.CAMERA_NAME) {
            mRecyclerView.setAdapter(mSortedByNameAdapter);
            mCurrentAdapter = mSortedByNameAdapter;
        } else if (selectedFilter == BottomSheetCameraFilter.CameraFilter.LOCATION_NAME) {
            mRecyclerView.setAdapter(mSortedByLocationAdapter);
            mCurrentAdapter = mSortedByLocationAdapter;
        } else {
            mRecyclerView.setAdapter(mSortedBySiteAdapter);
            mCurrentAdapter = mSortedBySiteAdapter;
        }

        // Refreshes the newly attached adapter so it shows current data.
        mCurrentAdapter.updateList();
    }

    private void setFilter(final BottomSheetCameraFilter.CameraFilter filter) {
      mFilter = filter;
      MainController.Companion.getInstance().setCameraFilter(filter);
    }

  public void resetViews() {
      mSwipeRefreshLayout.setRefreshing(false);
  }

  public void handleViewHidden() {
      mCurrentAdapter.handleHiddenChanged(true);
  }

  // Helpers

  private void configureRecyclerView(final RecyclerView rv,
                                     final LinearLayoutManager nonPredictiveLLM) {
    // Item changes never resize the RecyclerView itself, so it can skip relayout of its own
    // bounds.
    rv.setHasFixedSize(true);

    rv.setLayoutManager(nonPredictiveLLM);

    rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Dismiss the keyboard whenever the list scrolls vertically.
        if(mCurrentAdapter != null && dy != 0) {
            mCurrentAdapter.dismissKeyboard();
        }
      }
    });

    // Needs mFilter to be non-null, which depends on MainController returning a filter in
    // onCreate.
    if (mFilter.equals(BottomSheetCameraFilter.CameraFilter.CAMERA_NAME)) {
      rv.setAdapter(mSortedByNameAdapter);
      mCurrentAdapter = mSortedByNameAdapter;
    } else if (mFilter.equals(BottomSheetCameraFilter.CameraFilter.LOCATION_NAME)) {
      rv.setAdapter(mSortedByLocationAdapter);
      mCurrentAdapter = mSortedByLocationAdapter;
    } else {
        rv.setAdapter(mSortedBySiteAdapter);
        mCurrentAdapter = mSortedBySiteAdapter;
    }
  }

  private void configureSwipeRefreshLayout(final SwipeRefreshLayout swipeRefreshLayout) {
    swipeRefreshLayout.setColorSchemeResources(R.color.darker_blue);
    swipeRefreshLayout.setOnRefreshListener(CameraListFragment.this::handlePullToRefresh);
  }

  private void handlePullToRefresh() {
    // The camera list passed back is not used; the callback only triggers a full reload.
    MainController.Companion.getInstance().getAllCamerasFromSites((camList)-> {
        final FragmentActivity activity = getActivity();
        // The callback can arrive after the fragment has detached, when there is no activity left
        // to post to.
        if (activity == null) {
            return;
        }
        // Runs on the UI thread: clears the thumbnail cache first so the reload from getAllCameras
        // fetches fresh thumbnails.
        activity.runOnUiThread(() -> {
            MainController.Companion.getInstance().clearCameraThumbnailCache();
            MainController.Companion.getInstance().getAllCameras();
        });
    });
  }
}
