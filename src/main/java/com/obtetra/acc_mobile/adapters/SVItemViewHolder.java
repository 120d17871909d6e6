/*
 * Shows one saved view as a card with a thumbnail, a highlighted name, the display camera's name
 * and a layout icon, and keeps the thumbnail fresh while the card is on screen. bindView fills the
 * card from the saved view and the thumbnail cache. startCameraLoader then posts a runnable to the
 * shared Handler that rotates the display panel, checks camera connectivity on the controller's
 * cache executor, and either fetches a live snapshot or shows an offline icon. Each result is
 * applied on the Handler and, while the same runnable is still current, schedules the next round;
 * stopCameraLoader breaks that cycle and cancels queued background work.
 */
package com.obtetra.acc_mobile.adapters;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.ConnectionResult;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.SavedView.SVLayout;
import com.obtetra.acc_mobile.data.objects.SavedView.SVLayoutIcon;
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.obtetra.acc_mobile.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class SVItemViewHolder extends RecyclerView.ViewHolder {

    private ImageView mThumbnailView;
    private TextView mName;
    private TextView mCameraName;
    private SVLayoutIcon mLayoutIcon;
    private View mMoreTappableArea;
    private SavedView mSavedView;
    private SVItemViewListener mListener;
    /**
     * The runnable currently posted for this card; callbacks compare against its identity, so
     * loops that were replaced or stopped do not reschedule themselves.
     */
    private Runnable mCameraLoaderRunnable;
    /**
     * Delay in milliseconds before the first load after the loader is started.
     */
    private static int THUMBNAIL_LOADER_STARTING_OFFSET_MS = 1000;
    /**
     * Gap in milliseconds between a finished round, snapshot or offline icon, and the next one.
     */
    private static int THUMBNAIL_REFRESH_RATE_MS = 5000;
    /**
     * Supplied by bindView; all view updates and scheduling go through it, and the loader methods
     * do nothing while it is null.
     */
    private Handler mHandler;
    private String mSearchConstraint;
    /**
     * Futures of submitted background checks, wrapped as a synchronized list because tasks are
     * added from the Handler's thread while stopCameraLoader iterates the list on the executor.
     */
    private List<Future> mLoaderTask;
    private View mContentContainer;
    /**
     * Selects which of the saved view's layouts is drawn; it stays portrait until bindView sets
     * it.
     */
    private SVLayout.Orientation mLayoutType;

    public SVItemViewHolder(View itemView) {
        super(itemView);

        mContentContainer = itemView.findViewById(R.id.content_container);
        mThumbnailView = itemView.findViewById(R.id.sv_thumbnail);
        mName = itemView.findViewById(R.id.sv_name);
        mCameraName = itemView.findViewById(R.id.sv_camera_name);
        mLayoutIcon = itemView.findViewById(R.id.sv_layout_icon);
        mMoreTappableArea = itemView.findViewById(R.id.sv_more_tappable_area);
        // Both click listeners read mSavedView and mListener at tap time, so they act on whatever
        // was bound last and do nothing before the first bindView.
        mMoreTappableArea.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onMoreBtnClicked(mSavedView);
            }
        });

        itemView.setOnClickListener(v -> {
           if (mListener != null) {
               mListener.onSavedViewClicked(mSavedView);
           }
        });

        mLoaderTask = Collections.synchronizedList(new ArrayList<>());
        mLayoutType = SVLayout.Orientation.PORTRAIT;
    }

    public void bindView(SavedView savedView, String constraint, Handler handler, int orientation, SVItemViewListener listener) {
        mSavedView = savedView;


        // Configuration.ORIENTATION_PORTRAIT maps to portrait. Any other value, including undefined,
        // maps to landscape.
        mLayoutType = orientation == Configuration.ORIENTATION_PORTRAIT ? SVLayout.Orientation.PORTRAIT : SVLayout.Orientation.LANDSCAPE;

        mHandler = handler;
        mSearchConstraint = constraint;
        mName.setText(Util.configureSpanableString(mContentContainer.getContext(), savedView.getName(), constraint));
        // Name and camera name are both highlighted against the search constraint; the display
        // panel and its camera must be non-null here.
        mCameraName.setText(Util.configureSpanableString(mContentContainer.getContext(), mSavedView.getDisplayPanel().getCamera().getName(), mSearchConstraint));

        //Replace the stored panel cameras with the live camera objects from the main camera list
        for (SVPanel panel : mSavedView.getPanels()) {
            // A panel whose camera id is not found in the controller keeps its stored camera.
            Camera cameraToAdd = MainController.Companion.getInstance().getCamera(panel.getCamera().getGidCamera());
            if (cameraToAdd != null) {
                panel.setCamera(cameraToAdd);
            }
        }
        mLayoutIcon.drawIcon(savedView.getLayout(mLayoutType), mSavedView.getDisplayPanel().getId(), mSavedView.getSearchResultPanelIds());
        // Cached thumbnails are keyed by the saved view id string; on a miss the image is cleared
        // so a recycled card does not keep showing the previous view's picture.
        Bitmap thumbnailImage = MainController.Companion.getInstance().getCameraThumbnailFromCache(String.valueOf(mSavedView.getmGidSavedView().getId()));
        if (thumbnailImage != null) {
            mThumbnailView.setImageBitmap(thumbnailImage);
        } else {
            mThumbnailView.setImageBitmap(null);
        }
        mListener = listener;
    }

    /**
     * Cancels any pending run of the old runnable, then builds a new one for the current saved
     * view id and layout type and posts it after the starting offset. Without a Handler or a bound
     * saved view, nothing is scheduled.
     */
    public void startCameraLoader() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCameraLoaderRunnable);
            if (mSavedView != null) {
                mCameraLoaderRunnable = configureCameraLoaderRunnable(mSavedView.getmGidSavedView().getId(), mLayoutType);
                mHandler.postDelayed(mCameraLoaderRunnable, THUMBNAIL_LOADER_STARTING_OFFSET_MS);
            }
        }
    }

    public void stopCameraLoader() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCameraLoaderRunnable);
            // Clearing the field makes every mCameraLoaderRunnable == loader check fail, so
            // callbacks already in flight will not post another round.
            mCameraLoaderRunnable = null;

            // Futures are cancelled with interruption on the executor; the loop sits inside
            // synchronized because a synchronizedList does not lock its iterator by itself.
            MainController.Companion.getInstance().getExecutorServiceCacheThread().execute(() -> {
                synchronized (mLoaderTask) {
                    for (Future future : mLoaderTask) {
                        future.cancel(true);
                    }
                }
            });
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        mContentContainer.setBackgroundColor(backgroundColor);
    }

    /**
     * savedViewId and orientation are captured when the runnable is built, so the background work
     * can tell whether the card has since been rebound to another saved view.
     */
    private Runnable configureCameraLoaderRunnable(String savedViewId, SVLayout.Orientation orientation) {
        return () -> {
          // When any of these is missing, this round does nothing and schedules nothing, so the
          // loop for this runnable ends.
          if (mHandler != null && mSavedView != null && mSavedView.getDisplayPanel() != null && mSavedView.getDisplayPanel().getCamera() != null) {

              // Each round first rotates the display panel, then works on whichever panel is the
              // display panel afterwards.
              mSavedView.rotateDisplayPanel();
              // Records the runnable that started this round; later callbacks reschedule only if
              // it is still the current one.
              final Runnable loader = mCameraLoaderRunnable;

              Future f1 = MainController.Companion.getInstance().getExecutorServiceCacheThread().submit(() -> {

                  //Verify if we still need to get snapshot for current card
                  if (mSavedView.getmGidSavedView().getId().equals(savedViewId)) {
                      // This runs on the controller's cache executor, off the Handler's thread.
                      ConnectionResult cameraAvailabilityResult = Util.getCameraConnectionStatus(mSavedView.getDisplayPanel().getCamera().getGidCamera());

                      // ERROR_NETWORK and ERROR_SITE_REMOVED show the server-offline icon,
                      // ERROR_CAMERA_REMOVED shows the camera-offline icon, and every other status
                      // that is not CONNECTED shows the offline-picture icon.
                      switch (cameraAvailabilityResult.status) {
                          case CONNECTED:
                              //Camera is online. Look up the current camera from the main camera list
                              final Camera targetCamera = MainController.Companion.getInstance().getCamera(mSavedView.getDisplayPanel().getCamera().getGidCamera());

                              //Replace the saved view's outdated camera reference
                              mSavedView.getDisplayPanel().setCamera(targetCamera);

                              //Invoke thumbnail
                              MainController.Companion.getInstance().getLiveSnapshot(
                                      targetCamera.getGidCamera(), mThumbnailView.getMeasuredWidth(), mThumbnailView.getMeasuredHeight(),
                                      false, true,
                                      bitmap -> {
                                          //Apply the snapshot on the main thread and schedule the next refresh
                                          mHandler.post(() -> {
                                              // The camera name and layout icon are redrawn as
                                              // well, since the display panel and its camera may
                                              // have changed this round.
                                              mThumbnailView.setImageBitmap(bitmap);
                                              mCameraName.setText(Util.configureSpanableString(mContentContainer.getContext(), mSavedView.getDisplayPanel().getCamera().getName(), mSearchConstraint));
                                              mLayoutIcon.drawIcon(mSavedView.getLayout(orientation), mSavedView.getDisplayPanel().getId(), mSavedView.getSearchResultPanelIds());
                                              // Reschedules only if this round's runnable is still
                                              // current; after stopCameraLoader or a newer
                                              // startCameraLoader, the chain ends here.
                                              if (mCameraLoaderRunnable == loader) {
                                                  mHandler.postDelayed(mCameraLoaderRunnable, THUMBNAIL_REFRESH_RATE_MS);
                                              }

                                              // The bitmap is cached under the id captured at
                                              // creation, which is the same key bindView reads
                                              // from.
                                              MainController.Companion.getInstance().addCameraThumbnailToCache(String.valueOf(savedViewId), bitmap);
                                          });
                                      }, errorBundle -> {
                                          //Only show the placeholder if the holder still shows this saved view
                                          if (mSavedView.getmGidSavedView().getId().equals(savedViewId)) {
                                              handleSnapshotUnavailable(orientation, R.drawable.ic_offlinepic, loader);
                                          }
                                      }
                              );

                              break;
                          case ERROR_NETWORK:
                              handleSnapshotUnavailable(orientation, R.drawable.ic_offlineserver, loader);
                              break;
                          case ERROR_SITE_REMOVED:
                              handleSnapshotUnavailable(orientation, R.drawable.ic_offlineserver, loader);
                              break;
                          case ERROR_CAMERA_REMOVED:
                              handleSnapshotUnavailable(orientation, R.drawable.ic_offlinecam, loader);
                              break;
                          case ERROR_SITE_UNREACHABLE:
                              handleSnapshotUnavailable(orientation, R.drawable.ic_offlinepic, loader);
                              break;
                          case ERROR_CAMERA_UNREACHABLE:
                              handleSnapshotUnavailable(orientation, R.drawable.ic_offlinepic, loader);
                              break;
                          default:
                              handleSnapshotUnavailable(orientation, R.drawable.ic_offlinepic, loader);
                              break;
                      }
                  }
              });
              // Recorded so stopCameraLoader can cancel the task if the card is detached before it
              // runs.
              mLoaderTask.add(f1);
          }
        };
    }

    /**
     * Posts to the Handler: it shows the given drawable in place of a snapshot, refreshes the name
     * and layout icon, and keeps the refresh loop going if loader is still current. It can be
     * called from any thread, because all view work happens inside the posted block.
     */
    private void handleSnapshotUnavailable(SVLayout.Orientation orientation, int drawableResource, Runnable loader) {
        mHandler.post(() -> {
            mThumbnailView.setImageDrawable(
                    ResourcesCompat.getDrawable(MainController.Companion.getInstance().getApplicationContext().getResources(), drawableResource, null)
            );
            mCameraName.setText(
                    Util.configureSpanableString(mContentContainer.getContext(), mSavedView.getDisplayPanel().getCamera().getName(), mSearchConstraint)
            );
            mLayoutIcon.drawIcon(
                    mSavedView.getLayout(orientation), mSavedView.getDisplayPanel().getId(), mSavedView.getSearchResultPanelIds());

            if (mCameraLoaderRunnable == loader) {
                mHandler.postDelayed(mCameraLoaderRunnable, THUMBNAIL_REFRESH_RATE_MS);
            }
        });
    }

    /**
     * Callbacks for taps on a saved view item
     */
    public interface SVItemViewListener {
        void onSavedViewClicked(SavedView savedView);
        void onMoreBtnClicked(SavedView savedView);
    }
}
