/*
 * Singleton that queues alert notifications and pending intercom calls and shows them in whichever
 * activity last registered its alarm banner and intercom list. Alarms wait in a bounded queue and
 * are pushed to the banner one at a time. Intercom calls in the "Pending" state are queued and
 * added to the list on the UI thread, and a Handler re-checks each shown call's state on the
 * server every two seconds until it stops being Pending or the check fails. Registering replays
 * the queues into the new host, and unregistering stops all polling and drops the UI references.
 * View and answer actions start live video, remove the call, and log in to the site again when it
 * is not authenticated.
 */
package com.obtetra.acc_mobile.commons;

import android.os.Handler;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.BaseActivity;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.adapters.IntercomListAdapter;
import com.obtetra.acc_mobile.commons.dialog.DialogFactory;
import com.obtetra.acc_mobile.commons.dialog.IntercomCenter;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.events.notification.IntercomCallEvent;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.models.response.AlertNotification;
import com.obtetra.acc_mobile.utils.Util;

import java.util.concurrent.LinkedBlockingQueue;

public class NotificationBannerManager {
    private static final String SWITCH_INTERCOM_DIALOG          = "switch_intercom_dialog";

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * manager.
     */
    private static NotificationBannerManager                    mInstance;

    // Only handle max 100 notifications at one time
    private static final int                                    MAX_QUEUE_SIZE = 100;
    /**
     * Delay in milliseconds between two state checks of the same intercom call.
     */
    private static final long                                   CHECK_INTERCOM_STATE_INTERVAL = 2000;

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * that thread must have one, and the state checks run there.
     */
    private Handler                                             mHandler                = new Handler();
    /**
     * Bounded to MAX_QUEUE_SIZE, so put blocks while 100 alarms are waiting, which is why addAlarm
     * declares InterruptedException.
     */
    private LinkedBlockingQueue<AlertNotification>              mAlarms                 = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
    /**
     * Package-private; the state-check runnables read it to decide whether a call is still worth
     * polling.
     */
    LinkedBlockingQueue<IntercomCallEvent>                      mIntercoms              = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
    /**
     * Events seen while their site was not authenticated; a repeated delivery of one of them is
     * dropped by addIntercom.
     */
    private LinkedBlockingQueue<IntercomCallEvent>              mPreviousIntercoms      = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);

    private AlarmBanner                                         mAlarmBanner;
    private IntercomCenter                                      mIntercomCenter;
    BaseActivity                                               mHostActivity;


    private NotificationBannerManager() { }

    public static synchronized NotificationBannerManager getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationBannerManager();
        }
        return mInstance;
    }

    /**
     * The banner must be non-null because it is reset before the queues are replayed; the intercom
     * list is cleared first so replayed calls are not listed twice.
     */
    public void registerNotificationBanner(BaseActivity hostActivity, AlarmBanner alarmBanner, IntercomCenter intecomCenter) {
        mAlarmBanner = alarmBanner;
        mIntercomCenter = intecomCenter;
        mHostActivity = hostActivity;
        mAlarmBanner.resetNotificationBanner();
        if(mIntercomCenter != null) mIntercomCenter.clearIntercom();

        if (!mAlarms.isEmpty()) {
            // Shows only the head alarm; the rest stay queued.
            showAlarmBanner();
        }

        if (!mIntercoms.isEmpty()) {
            // Each replayed call also starts a new state-check chain through showIntercom.
            for (IntercomCallEvent intercomCallEvent : mIntercoms) {
                // Only calls still in "Pending" state are shown again.
                boolean isInCallList = intercomCallEvent.getIntercomCall().getIntercomcallInfo().getResult().state.equals("Pending");
                if (mHostActivity != null && isInCallList) {
                    showIntercom(intercomCallEvent);
                }
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) cancels every scheduled check for every call, but the
     * queues are kept so the next registration can show them again.
     */
    public void unRegisterNotificationBanner() {
        stopIntercomStateCheckService();

        mAlarmBanner = null;
        mIntercomCenter = null;
        mHostActivity = null;
    }

    public void addAlarm(AlertNotification alarm) throws InterruptedException{
        mAlarms.put(alarm);

        // show the banner only if it isn't already shown
        if (mAlarmBanner != null && !mAlarmBanner.isShown()) {
            showAlarmBanner();
        }
    }

    /**
     * Only Pending calls are queued. When the event matches one in mPreviousIntercoms (by its
     * equals), it is dropped and the whole remembered set is cleared, so only one repeat is
     * skipped.
     */
    public void addIntercom(IntercomCallEvent intercom) throws InterruptedException{
        if (!mPreviousIntercoms.contains(intercom)) {
            boolean isInCallList = intercom.getIntercomCall().getIntercomcallInfo().getResult().state.equals("Pending");
            if (isInCallList) {
                mIntercoms.put(intercom);
            }
            if (mHostActivity != null && isInCallList) {
                showIntercom(intercom);
            }
        } else {
            // clean up mPreviousIntercoms list
            mPreviousIntercoms.clear();
        }

    }

    public void removeIntercom(IntercomCallEvent intercomCallEvent) {
        // With a host, the queue and the list are updated on the UI thread, so removal is ordered
        // after the addItem posted by showIntercom.
        BaseActivity hostActivity = mHostActivity;
        // Without a host there is no list to update, so only the queue is changed, on the caller's
        // thread.
        if (hostActivity == null) {
            mIntercoms.remove(intercomCallEvent);
            return;
        }
        hostActivity.runOnUiThread(() -> {
            mIntercoms.remove(intercomCallEvent);
            if (mIntercomCenter != null) mIntercomCenter.removeIntercom(intercomCallEvent);
        });
    }

    public void showAlarmBanner() {
        if (mAlarmBanner != null) {
            // poll removes the head, so each call consumes at most one alarm.
            AlertNotification alarm = mAlarms.poll();
            mAlarmBanner.pushNotificationToScreen(alarm);
        }
    }

    /**
     * Callers check mHostActivity first; the first state check is scheduled before the item is
     * posted to the UI thread.
     */
    public void showIntercom(IntercomCallEvent intercom) {
        startIntercomStateCheckService(intercom);

        mHostActivity.runOnUiThread(() -> {
            // The host may have unregistered between posting and running, in which case nothing is
            // added.
            if (mIntercomCenter == null) return;
            mIntercomCenter.addItem(intercom, new IntercomListAdapter.Callback() {

                @Override
                public void onView(IntercomCallEvent intercomCallEvent) {
                    // Site and camera come from the intercom captured when the item was added, not
                    // from the callback argument.
                    Site site = MainController.Companion.getInstance().getSite(intercom.getGidSite());
                    Camera camera = MainController.Companion.getInstance().getCamera(new GidCamera(site.getGidServer(), intercom.getCameraId()));
                    Util.startLiveVideo(ACCApplication.getCurrentActivity(), camera.getName(), camera.getGidCamera().getCameraGid(), site.getGidServer().getServerGid(), Constant.LIVE_STREAM_INTENT.INTERCOM_PENDING);
                    removeIntercom(intercomCallEvent);
                    checkSiteConnection(site, intercom);
                }

                @Override
                public void onAnswer(IntercomCallEvent intercomCallEvent) {
                    Site site = MainController.Companion.getInstance().getSite(intercom.getGidSite());
                    Camera camera = MainController.Companion.getInstance().getCamera(new GidCamera(site.getGidServer(), intercom.getCameraId()));
                    // Ask for confirmation when the camera stream screen was opened for another intercom
                    if (mHostActivity instanceof CameraStreamActivity && mHostActivity.getIntent().getIntExtra("intercomAction", -1) != Constant.LIVE_STREAM_INTENT.DEFAULT.ordinal()) {
                        DialogFactory.getDialogFragmentConfirmation(null,
                                Util.getString(R.string.intercom_confirmation_end_call),
                                Util.getString(R.string.dialog_response_yes),
                                dialogFragment -> {
                                    Util.startLiveVideo(ACCApplication.getCurrentActivity(), camera.getName(), camera.getGidCamera().getCameraGid(), site.getGidServer().getServerGid(), Constant.LIVE_STREAM_INTENT.INTERCOM_ANSWER);
                                    removeIntercom(intercomCallEvent);
                                    checkSiteConnection(site, intercom);
                                    mIntercoms.remove(intercomCallEvent);
                                },
                                Util.getString(R.string.dialog_response_no),
                                errorBundle -> {
                                })
                                .show(mHostActivity.getSupportFragmentManager(), SWITCH_INTERCOM_DIALOG);
                    } else {
                        Util.startLiveVideo(ACCApplication.getCurrentActivity(), camera.getName(), camera.getGidCamera().getCameraGid(), site.getGidServer().getServerGid(), Constant.LIVE_STREAM_INTENT.INTERCOM_ANSWER);
                        removeIntercom(intercomCallEvent);
                        checkSiteConnection(site, intercom);
                    }
                }

                @Override
                public void onIgnore(IntercomCallEvent intercomCallEvent) {
                    // Removal ends the state-check chain at its next tick, since the runnable
                    // finds the call gone from mIntercoms.
                    removeIntercom(intercomCallEvent);
                }
            });
        });
    }

    /**
     * Treats AUTHENTICATED, AUTHENTICATED_WITH_NOTIFICATION and AUTHENTICATING as connected; any
     * other status, or a null site, leads to a new login attempt.
     */
    final void checkSiteConnection(Site site, IntercomCallEvent event) {

        boolean isAuth = false;
        if (site != null) {
            Site.SiteStatus status = site.getStatus();
            isAuth = Site.SiteStatus.AUTHENTICATED == status ||
                    Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == status ||
                    Site.SiteStatus.AUTHENTICATING == status;
        }
        if (!isAuth) {
            try {
                // remember the event so it is skipped if delivered again
                mPreviousIntercoms.put(event);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The login call gets the site's stored credentials and token; the two trailing
            // arguments are passed as null.
            MainController.Companion.getInstance().loginToSite(site.getGidServer(), site.getUsername(), site.getPassword(), site.getBlueAccessToken(), null, null);

            // If the call's camera is not connected, the call is taken off the list as well.
            if (!Util.isCameraConnected(new GidCamera(site.getGidServer(), event.getCameraId()))) {
                removeIntercom(event);
            }
        }
    }

    /**
     * Scheduled checks are not cancelled here; they find their call missing from mIntercoms and
     * stop without asking the server.
     */
    public void clearAllNotification() {
        mAlarms.clear();
        mIntercoms.clear();
        mPreviousIntercoms.clear();
    }

    public boolean isAlarmEmpty() {
        return mAlarms.isEmpty();
    }

    private void startIntercomStateCheckService(IntercomCallEvent mIntercomCallEvent){
        // Schedules a single check; the check's callback schedules the next one while the call
        // stays Pending, forming one chain per call.
        mHandler.postDelayed(configCheckStateRunnable(mIntercomCallEvent), CHECK_INTERCOM_STATE_INTERVAL);
    }

    private void stopIntercomStateCheckService(){
        mHandler.removeCallbacksAndMessages(null);
    }

    private Runnable configCheckStateRunnable(IntercomCallEvent mIntercomCallEvent){
        return () -> {
            // Skips the server request once the call has been answered, ignored, cleared or
            // removed by an earlier check.
            if(mIntercoms.contains(mIntercomCallEvent)){
                IntercomCallEvent intercomCall = mIntercomCallEvent;
                GidSite gidSite = intercomCall.getGidSite();
                GidCamera gidCamera = new GidCamera(gidSite,intercomCall.getCameraId());

                MainController.Companion.getInstance().checkIntercomState(gidSite, gidCamera.getCameraGid(),
                        mIntercomState -> {
                            String intercomState = mIntercomState.getResult().state;
                            // A null state or any state other than "Pending" removes the call, as
                            // does an error from the check.
                            if(intercomState!=null&&intercomState.equals("Pending")){
                                startIntercomStateCheckService(mIntercomCallEvent);
                            }
                            else{
                                removeIntercom(mIntercomCallEvent);
                            }
                        },
                        errorBundle -> {
                            removeIntercom(mIntercomCallEvent);
                        });
            }
        };
    }
}
