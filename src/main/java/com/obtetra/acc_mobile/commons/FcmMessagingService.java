/*
 * Receives Firebase push messages for alarms and intercom calls. It turns their data payload into
 * banner entries and, when the app is in the background, into system notifications that open the
 * alert detail or the camera stream. onMessageReceived parses the data and notification payloads
 * and drops the message if its site is already authenticated. It then hands alerts to
 * NotificationBannerManager, and intercom calls to MainController's state check and the site's
 * intercom queue. sendNotification builds the tap intent and posts on the "Default" channel, which
 * createNotificationChannel creates first. onNewToken stores each refreshed token and posts an
 * EventBus event when it differs from the stored one.
 */
package com.obtetra.acc_mobile.commons;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.AlertDetailActivity;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.events.notification.FcmTokenUpdateEvent;
import com.obtetra.acc_mobile.data.events.notification.IntercomCallEvent;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.InterCom.IntercomCall;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.models.response.AlertNotification;
import com.obtetra.acc_mobile.models.response.IntercomNotification;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * FmsMessaging Service
 * <p>
 * Handles Firebase Cloud Messaging
 */

public class FcmMessagingService extends FirebaseMessagingService {
  /**
   * Static launch type shared across the process; within this class it is only reset, through
   * clearPushNotification.
   */
  public static FcmNotificationType appLaunchedByPNType = FcmNotificationType.INVALID;

  /**
   * When this is set and the service has no base context yet, onMessageReceived attaches this
   * activity as the context, so getString and getResources work outside a running service.
   */
  public Activity testActivity;

  private LogUtils mLogger = new LogUtils(getClass());

  /**
   * Counts of alert and intercom messages that got past the authenticated-site check; each handled
   * message raises one of them by one.
   */
  public int alertProcessed = 0;
  public int intercomProcessed = 0;

  public enum FcmNotificationType {
    ALERT,
    INTERCOM,
    INVALID;

    /**
     * Maps 0 to ALERT and 1 to INTERCOM, matching their ordinals; any other value, such as 5,
     * gives INVALID.
     */
    public static FcmNotificationType fromInteger(int x) {
      switch(x) {
        case 0:
          return ALERT;
        case 1:
          return INTERCOM;
      }
      return INVALID;
    }
  }

  /**
   * When a push notification is received
   *
   * @param remoteMessage The payload
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    mLogger.debug("From: " + remoteMessage.getFrom());
    mLogger.debug("To: " + remoteMessage.getTo());

    if (testActivity != null && getBaseContext() == null) {
      attachBaseContext(testActivity);
    }

    String messageTitle = null;
    String siteId = null;
    String alertOrIntercomName = null;
    String deviceName = null;
    String messageIdStr = null;
    int messageId = 0;
    String messageDeviceId = null;
    // Stays INVALID unless the "type" value is "alarms" or "intercom", ignoring case; an INVALID
    // message is still parsed and site-checked, but neither branch at the end runs.
    FcmNotificationType notificationType = FcmNotificationType.INVALID;

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      Map<String, String> data = remoteMessage.getData();
      mLogger.debug("Message data payload: " + data);

      // Get information inside data.
      for (String key : data.keySet()) {
        // Keys are read in the map's iteration order, so when both "id" and "device_id" are
        // present, messageId ends up as the hash of whichever comes last.
        switch (key) {
          case "type":
            String messageTypeStr = data.get(key);
            if (messageTypeStr.equalsIgnoreCase("alarms")) {
              notificationType = FcmNotificationType.ALERT;
            }
            else if (messageTypeStr.equalsIgnoreCase("intercom")) {
              notificationType = FcmNotificationType.INTERCOM;
            }
            break;
          case "name":
            alertOrIntercomName = data.get(key);
            break;
          case "id":
            messageIdStr = data.get(key);
            // The notification id is the string's hashCode, so the same alert id always gives the
            // same notification id and replaces the earlier notification.
            messageId = messageIdStr.hashCode();
            break;
          case "site_id":
            siteId = data.get(key);
            break;
          case "device_name":
            deviceName = data.get(key);
            break;
          case "device_id":
            messageDeviceId = data.get(key);
            messageId = messageDeviceId.hashCode();
            break;
        }
      }
    }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      RemoteMessage.Notification notification = remoteMessage.getNotification();
      messageTitle = notification.getTitle();
      String messageBody = notification.getBody();
      mLogger.debug("Message notification title: " + messageTitle);
      mLogger.debug("Message notification body: " + messageBody);
    }

    // With no notification payload or no title, the app name becomes the title.
    if (messageTitle == null) {
      messageTitle = getString(R.string.app_name);
    }

    // Use a unique id otherwise notifications are overwritten.
    if (messageId == 0) {
      // A payload hash that happens to equal 0 is also replaced here.
      messageId = ("unique_id" + System.currentTimeMillis()).hashCode();
    }

    // Don't display push notification if already logged in to site
    boolean isSiteAlreadyAuthenticated = false;
    if (siteId != null) {
        GidSite gidSite = new GidSite(siteId);
        // The site's status is looked up in MainController by its site id; AUTHENTICATED and
        // AUTHENTICATED_WITH_NOTIFICATION both count as logged in.
        Site site = MainController.Companion.getInstance().getSite(gidSite);
        if ((site != null) && ((Site.SiteStatus.AUTHENTICATED == site.getStatus())
            || (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus())))
        {
          isSiteAlreadyAuthenticated = true;
        }
    }
    if (isSiteAlreadyAuthenticated) {
      // An authenticated site skips everything below: no banner, no notification, no counter
      // change.
      return;
    }

    if (FcmNotificationType.ALERT == notificationType) {
      // The banner text is the placeholder filled with the alert name, which stays null if the
      // payload had no "name".
      String notificationBannerAlertStr = getResources().getString(R.string.alert_notification_banner_placeholder, alertOrIntercomName);
      AlertNotification notification = new AlertNotification(siteId, alertOrIntercomName, messageIdStr);

      //// Add alarm notification to banner view

      try {
        // InterruptedException is only logged; processing continues and the system notification
        // may still be sent.
        NotificationBannerManager.getInstance().addAlarm(notification);
      } catch (InterruptedException e) {
        mLogger.warn("Failed to display notification banner: " + e.getLocalizedMessage());
      }

      String processLifecycleState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().name();
      // ProcessLifecycleOwner reports CREATED when none of the app's activities is started, which
      // means the app is in the background; in the foreground only the banner is used.
      if (processLifecycleState == "CREATED") {
        sendNotification(messageTitle, notificationBannerAlertStr, FcmNotificationType.ALERT, notification, messageId);
      }
      alertProcessed++;
    }
    else if (FcmNotificationType.INTERCOM == notificationType) {

      String notificationBannerIntercomStr = getResources().getString(R.string.intercom_notification_banner_placeholder, deviceName);

      GidSite gidSite = new GidSite(siteId);
      // messageDeviceId is reassigned in the loop above, so it is not effectively final; the
      // lambda captures this copy instead.
      String messageDeviceIdCopy = messageDeviceId;

      //// Add intercom notification to banner view

      MainController.Companion.getInstance().checkIntercomState(gidSite, messageDeviceId, response -> {
        try {
          NotificationBannerManager.getInstance().addIntercom(new IntercomCallEvent(gidSite, messageDeviceIdCopy, new IntercomCall(response)));
        } catch (Exception e) {
          mLogger.warn("Failed to add intercom to notification banner:");
        }
      }, errorBundle -> mLogger.warn("Failed to display intercom banner:"  + errorBundle.getErrorMessage()));

      // Add intercom to queue so that it can be answered when app starts
      Site site = MainController.Companion.getInstance().getSite(gidSite);
      if (site != null) {
        // The camera is queued so the call can be answered when the app opens; nothing is queued
        // if the site is unknown.
        site.addIntercomCamera(messageDeviceId);
      }

      String processLifecycleState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().name();
      if (processLifecycleState == "CREATED") {
        sendNotification(messageTitle, notificationBannerIntercomStr, FcmNotificationType.INTERCOM, new IntercomNotification(siteId, deviceName, messageDeviceId), messageId);
      }
      intercomProcessed++;
    }
  }

  /**
   * Create and show a simple notification containing the received Fcm message.
   *
   * @param messageTitle FCM message title received.
   */
  private void sendNotification(String messageTitle, String messageBody, FcmNotificationType notificationType, Object notificationObject, int messageId) {
    // Setup pending intent
    Intent intent = new Intent(this, AlertDetailActivity.class);

    // CLEAR_TOP closes activities above an existing instance of the target in its task instead of
    // stacking another copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Need a notification channel for Android 8.0+
    createNotificationChannel();

    // Any type other than ALERT takes the intercom branch; onMessageReceived passes only ALERT or
    // INTERCOM.
    if (FcmNotificationType.ALERT == notificationType) {
      AlertNotification notification = (AlertNotification)notificationObject;
      intent.putExtra("alert_name", notification.getAlertName());
      intent.putExtra("alert_id", notification.getAlertId());
      intent.putExtra("site_id", notification.getSiteId());
      intent.putExtra("from_notification", true);
    }
    else {
      // The intercom intent replaces the alert one, so CLEAR_TOP has to be set again on the new
      // intent.
      intent = new Intent(this, CameraStreamActivity.class);

      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      // CameraStreamActivity reads these extras; "intercomAction" and "notificationType" carry
      // enum ordinals, so reordering those enums changes their meaning.
      intent.putExtra("typeVideo", 0);
      IntercomNotification notification = (IntercomNotification)notificationObject;
      intent.putExtra("nameCamera", notification.getDeviceName());
      intent.putExtra("idCamera", notification.getDeviceId());
      intent.putExtra("idSite", notification.getSiteId());
      // DateTime goes in as a Serializable extra.
      intent.putExtra("timeRecordedStartTime", DateTime.now());

      intent.putExtra("intercomAction", Constant.LIVE_STREAM_INTENT.PUSH_NOTIFICATION.ordinal());
      intent.putExtra("notificationType", FcmNotificationType.INTERCOM.ordinal());
    }

    // Using messageId as the request code keeps each message's PendingIntent separate, and
    // FLAG_ONE_SHOT lets it fire once.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, messageId, intent,
            PendingIntent.FLAG_ONE_SHOT);

    // Default notification sound
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    // The channel id is set below to "Default", which must equal the id in
    // createNotificationChannel, or the notification is not shown on API 26 and up.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)// auto cancel when user touches it
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent);

    // Creates id of channel for notifications on Android 8.0+
    notificationBuilder.setChannelId("Default");

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Set the notification id with notification_id so that new notifications are not overwritten
    notificationManager.notify(messageId /* ID of notification */, notificationBuilder.build());
  }

  /**
   * For devices O+, need to make the notification channels
   * The ID for this channel needs to match the channelID passed into the NotificationCompat.Builder
   * Here, it is "Default"
   */
  private void createNotificationChannel() {

    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // High importance lets the notification appear as a heads-up with sound.
      int importance = NotificationManager.IMPORTANCE_HIGH;

      String chapterName = "Notifications";
      String chapterDescription = "Intercoms and Alarms";
      NotificationChannel channel = new NotificationChannel("Default", chapterName, importance);
      channel.setDescription(chapterDescription);

      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Runs before every notification; creating a channel that already exists only updates its
      // name and description and keeps the user's importance setting.
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Called when the FCM token is refreshed.
   *
   * @param newToken The new FCM token value
   */
  @Override
  public void onNewToken(String newToken) {
    super.onNewToken(newToken);
    // The application context comes from MainController rather than from this service.
    Context context = MainController.Companion.getInstance().getApplicationContext();
    String oldToken = Settings.getFcmToken(context);
    mLogger.debug("Refreshed token: " + newToken);

    // oldToken comes from Settings; the event is posted only when the token changed, but the new
    // token is saved either way.
    if (!oldToken.equals(newToken)) {
      // Post event so that FCM token can be changed on server.
      postFcmTokenUpdateEvent(oldToken, newToken);
    }
    Settings.setFcmToken(context, newToken);
  }

  private void postFcmTokenUpdateEvent(String oldToken, String newToken) {
    FcmTokenUpdateEvent event = new FcmTokenUpdateEvent(oldToken, newToken);
    EventBus.getDefault().post(event);
  }

  public static void clearPushNotification() {
    // Resets the shared launch type to INVALID.
    appLaunchedByPNType = FcmNotificationType.INVALID;
  }
}
