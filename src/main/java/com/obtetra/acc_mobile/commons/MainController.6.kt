package com.obtetra.acc_mobile.commons

import android.annotation.SuppressLint
import android.content.Context
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.Auth.FedAuthenticator
import com.obtetra.acc_mobile.data.ConnectionResult
import com.obtetra.acc_mobile.data.Constant
import com.obtetra.acc_mobile.data.SystemCatalog
import com.obtetra.acc_mobile.data.events.notification.IntercomCallEvent
import com.obtetra.acc_mobile.data.gid.GidAlarm
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Blue.BlueProfile
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.InterCom.IntercomCall
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.models.response.AlarmInfo
import com.obtetra.acc_mobile.models.response.GatewayNotificationEventInfo
import com.obtetra.acc_mobile.models.response.IntercomStateInfo
import com.obtetra.acc_mobile.models.response.SiteInfo
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.RequestFactory
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.bluenetworkclient.BlueServiceClient
import com.obtetra.bluenetworkclient.Response.Organization
import com.obtetra.bluenetworkclient.Response.Profile
import com.obtetra.bluenetworkclient.Response.RegionalDeploymentInfo

@Suppress("NAME_SHADOWING")
@SuppressLint("CheckResult")
class MainController private constructor() {

  private val logger = LogUtils

  /**
   * This can be null, and the note builder dereferences it with !!.
   */
  private val applicationContext: Context? = ACCApplication.getInstance()

  /**
   * The setters below throw UninitializedPropertyAccessException if this has not been assigned
   * yet.
   */
  lateinit var blueProfile: BlueProfile

  private val systemCatalog = SystemCatalog()

  var federatedAuthenticator: FedAuthenticator? = null
  var blueServiceClient: BlueServiceClient? = null

  fun processAlertUpdate(
    socketClient: ApiClient,
    siteId: String?,
    alertIds: ArrayList<String>?
  ) {

    if (siteId == null || alertIds == null) {
      return
    }

    val gidSite = GidSite(siteId)
    val gateway = getGateway(gidSite)
    val site = getSite(gidSite)

    if (gateway!!.supportEndOfCatalog()) {
      if (!site!!.hasReceivedEndOfCatalogNotification) {
        logger.info("Notification: Alert notification waiting for END_OF_CATALOG")
        return
      }
    }

    if (site == null) {
      logger.warn("Notification: process alert notification failed: Site not found")
      return
    }

    // Only gateways without end-of-catalog support use this counting. The others wait for the
    // END_OF_CATALOG flag checked above.
    if (!gateway.supportEndOfCatalog()) {
      if (!site.hasReceivedFirstAlertNotification) {
        val receivedCount = alertIds.size
        val totalCount = getAlarms(site.gidServer).size
        val currentTotal = site.receivedAlertNotificationsCount + receivedCount
        // A batch is ignored while the catalog holds no alarms, while the running count has not
        // passed the known alarm count, or when it holds exactly 50 ids. Example: with 120 known
        // alarms, batches of 50, 50 and 20 give totals of 50, 100 and 120, and all are ignored. A
        // later batch of 5 gives 125/120 and is accepted.
        if (totalCount == 0 || currentTotal <= totalCount || receivedCount == 50) {
          logger.info("Notification: Ignore first alert notification. R($receivedCount, $currentTotal/$totalCount)")
          site.receivedAlertNotificationsCount = currentTotal
          return
        }
        logger.info("Notification: Alert notification now Accepting")
        site.hasReceivedFirstAlertNotification = true
      }
    }

    // Ids are requested 15 at a time, so 40 ids make requests of 15, 15 and 10. Each chunk tracks
    // its own missing ids.
    Util.chunk(alertIds, 15).forEach { alertIds2 ->
      val idsToRemove = HashSet(alertIds2)
      socketClient.alarmGet(
        site.sessionToken,
        alertIds2,
        ResponseHandler.Listener<ArrayList<AlarmInfo>> {
          it.forEach { info ->
            idsToRemove.remove(info.id)
            processAlertUpdateReceived(info, gidSite)
          }

          // An id that was requested but not returned by the server is treated as gone, and its
          // local alarm is deleted.
          idsToRemove.forEach { deleteAlarm(GidAlarm(gidSite, it)) }

          // This runs once per chunk, so one notification can post several list update events.
          postAlertListUpdateEvent()
        },
        ResponseHandler.ErrorListener { errorBundle ->
          handleWebServiceError(errorBundle, gidSite)
        }
      )
    }

  }

  fun processRuleActionNotification(siteId: String?, eventInfo: GatewayNotificationEventInfo?) {

    if (siteId == null || eventInfo == null) {
      return
    }

    val gidSite = GidSite(siteId)
    var cameraId = eventInfo.cameraId
    // A missing camera id becomes an empty string, so the banner and the intercom camera list
    // still get a value.
    if (cameraId == null) cameraId = ""
    val site = getSite(gidSite)
    if (site != null) {
      checkIntercomState(
        gidSite,
        cameraId,
        ResponseHandler.Listener<IntercomStateInfo> {
          // Banner failures are only logged and do not stop the camera being recorded below.
          try {
            NotificationBannerManager.getInstance()
              .addIntercom(IntercomCallEvent(gidSite, cameraId, IntercomCall(it)))
          } catch (e: Exception) {
            logger.warn("Failed to display intercom banner: ${e.localizedMessage}")
          }
        },
        ResponseHandler.ErrorListener { bundle ->
          logger.warn("Failed to display intercom banner: ${bundle.errorMessage}")
        }
      )
      // The camera is added right away, without waiting for the state response.
      site.addIntercomCamera(cameraId)
    }
  }

  /**
   * Clearing these flags and counters makes the notifications that follow a hello go through the
   * first-notification filters again.
   */
  fun processSiteHello(siteId: String?) {

    if (siteId == null) {
      return
    }

    val gidSite = GidSite(siteId)
    val site = getSite(gidSite)

    if (site != null) {
      site.hasReceivedFirstCameraNotification = false
      site.hasReceivedFirstAlertNotification = false
      site.receivedCameraNotificationsCount = 0
      site.receivedAlertNotificationsCount = 0
      site.hasReceivedEndOfCatalogNotification = false
    } else {
      logger.warn("Notification: process gateway hello failed: Site not found")
    }

  }

  fun processSiteUpdate(
    socketClient: ApiClient,
    gidGateway: GidGateway,
    siteIds: ArrayList<String>?
  ) {
    val gateway = getGateway(gidGateway)
    if (gateway == null || siteIds == null) {
      logger.warn("Notification: process site notification failed: Gateway not found")
      return
    } else {
      if (!gateway.hasReceivedFirstSiteNotification) {
        val receivedCount = siteIds.size
        val totalSites = systemCatalog.getSitesForGateway(gateway.gidGateway).size
        val currentTotalCount = gateway.receivedSiteNotificationsCount + receivedCount
        // This uses the same suppression rule as alerts, counted per gateway against the sites the
        // catalog already lists for it.
        if (totalSites == 0 || currentTotalCount <= totalSites || receivedCount == 50) {
          logger.info("Notification: Ignore first site notification. R($receivedCount, $currentTotalCount/$totalSites)")
          gateway.receivedSiteNotificationsCount = currentTotalCount
          return
        }
        logger.info("Notification: Site notification now Accepting")
        gateway.hasReceivedFirstSiteNotification = true
      }

    }

    for (siteId in siteIds) {
      socketClient.siteGetWithId(
        siteId,
        ResponseHandler.Listener<SiteInfo> { siteInfo ->
          val gidSite = GidSite(siteInfo.id)
          val site = getSite(gidSite)
          // An unknown site is added and marked as needing authentication. A known site keeps its
          // status but gets the new server info and a reconnect.
          if (site == null) {
            addSite(socketClient.gidGateway, siteInfo)
            updateSiteStatus(gidSite, Site.SiteStatus.AUTHENTICATION_REQUIRE, true)
          } else {
            site.serverInfo = siteInfo
            reconnectGatewayToSite(site, siteInfo, socketClient.gidGateway)
            updateSiteStatus(gidSite, site.status, true)
          }
          logger.info("Notification: Site: status update succeeded: [${siteInfo.id}]")
        },
        ResponseHandler.ErrorListener { errorBundle ->
          logger.warn("Notification: Site: status update failed: ${errorBundle.errorMessage}")
        }
      )
    }
  }

  /**
   * Actions 0 to 3 share the normal permission, 4 grants, 5 denies, and any other value maps to
   * unknown.
   */
  private fun configureAlertPermission(action: Int): String {
    return when (action) {
      0,
      1,
      2,
      3 -> return RequestFactory.ALERT_PERMISSION_NORMAL
      4 -> return "GRANT"
      5 -> "DENY"
      else -> return RequestFactory.ALERT_PERMISSION_UNKNOWN
    }
  }

  private fun configureAlertActionNotes(
    alarmName: String,
    username: String,
    isNoteRequire: Boolean,
    action: Int
  ): String? {
    // A note is sent only for actions 2, 4 and 5, and only when the alarm requires one. It is
    // built from the alarm name, user and device name.
    when (action) {
      2,
      4,
      5 -> {
        return if (isNoteRequire) {
          val deviceName = Util.getDeviceName()
          applicationContext!!.getString(
            R.string.alert_action_note_acknowledge,
            alarmName, username, deviceName
          )
        } else {
          null
        }
      }
      else -> return null
    }
  }

  fun alertUpdate(
    gidAlarm: GidAlarm,
    action: Int,
    listener: ResponseHandler.Listener<Void>,
    errorListener: ResponseHandler.ErrorListener
  ) {
    val alarm = getAlarm(gidAlarm)
    if (alarm != null) {
      val alarmInfo = alarm.alarmInfo
      val gidSite = GidSite(gidAlarm.serverGid)
      val site = getSite(gidSite)
      if (site != null && site.gatewaySelected != null) {
        val gateway = getGateway(site.gatewaySelected)
        if (gateway == null) {
          errorListener.onErrorResponse(ApiErrorBundle(null, "Site not connected"))
        } else {
          gateway.socketClient.alarmUpdate(
            site.sessionToken, gidAlarm.alarmGid,
            configureAlertActionString(action), configureAlertPermission(action),
            configureAlertActionNotes(
              alarmInfo.name,
              site.username,
              alarmInfo.isNoteRequired,
              action
            ),
            ResponseHandler.Listener<Void> { listener.onResponse(it) },
            ResponseHandler.ErrorListener { error ->
              errorListener.onErrorResponse(error)
              // The caller's error listener runs before the shared error handling for the site.
              handleWebServiceError(error, gidSite)
            }
          )
        }

      } else {
        errorListener.onErrorResponse(ApiErrorBundle(null, "Site not connected"))
      }
    } else {
      errorListener.onErrorResponse(ApiErrorBundle(null, "Alert does not exist"))
    }

  }

  /**
   * @param gateway gateway the camera is reached through.
   * @param site site of the camera.
   * @param camera camera to stream.
   * @param listener return live stream MPD.
   * @param errorListener return live stream Error.
   */
  fun getLiveStreamMPD(
    gateway: Gateway, site: Site, camera: Camera,
    listener: ResponseHandler.Listener<String>,
    errorListener: ResponseHandler.ErrorListener
  ) {
    // WebRTC gateways fetch the MPD by camera id alone. Others go through REST with the site and
    // gateway.
    if (isConnectionWebRtc(gateway.gidGateway)) {
      getMpd(camera.gidCamera, null, null, null, listener, errorListener)
    } else {
      getMpdFromRest(camera, site, gateway, null, null, null, listener, errorListener)
    }
  }

  // ignore intercom state
  fun ignoreIntercom(
    gidSite: GidSite, cameraId: String,
    listener: ResponseHandler.Listener<Void>?, errorListener: ResponseHandler.ErrorListener?
  ) {

    if (ConnectionResult.Status.CONNECTED == Util.getSiteConnectionStatus(gidSite).status) {
      val gateway = getGateway(gidSite)
      if (gateway != null) {
        val socketClient = gateway.socketClient
        if (socketClient != null) {
          val site = getSite(gidSite)!!
          socketClient.updateIntercomState(
            site.sessionToken,
            cameraId,
            "IGNORE",
            ResponseHandler.Listener<Void> { listener?.onResponse(it) },
            ResponseHandler.ErrorListener { errorListener?.onErrorResponse(it) }
          )
        }
      }
    } else {
      errorListener?.onErrorResponse(
        ApiErrorBundle(null, "Update intercom state failed: site is null or not connected")
      )
    }
  }

  fun setBlueProfileInfo(profile: Profile?) {
    blueProfile!!.profileInfo = profile
  }

  @Suppress("unused")
  fun setBlueRegionalDeployments(regionalDeployment: RegionalDeploymentInfo?) {
    blueProfile!!.deploymentInfo = regionalDeployment
  }

  fun setBlueOrganization(organization: Organization?) {
    blueProfile!!.organization = organization
  }

  fun setBlueCurrentDeployment(currentDeployment: String?) {
    // A null deployment throws NullPointerException before anything is stored.
    blueProfile!!.currentDeployment = currentDeployment!!
  }

  /**
   * The client and authenticator are replaced together, so both follow the new base URL. A null
   * name or URL throws before the authenticator is rebuilt.
   */
  fun switchBlueRegionDeployment(deploymentName: String?, baseUrl: String?, blueServiceClient: BlueServiceClient) {
    this.blueServiceClient = blueServiceClient
    blueProfile!!.currentDeployment = deploymentName!!
    blueProfile!!.baseUrl = baseUrl!!
    federatedAuthenticator = FedAuthenticator(ACCApplication.getInstance(), baseUrl)
  }

  /**
   * This is the same as the deployment switch, but it sets the instance in place of the deployment
   * name.
   */
  fun switchBlueInstance(instance: Constant.BLUE_INSTANCE?, baseUrl: String?, blueServiceClient: BlueServiceClient) {
    this.blueServiceClient = blueServiceClient
    blueProfile!!.blueInstance = instance!!
    blueProfile!!.baseUrl = baseUrl!!
    federatedAuthenticator = FedAuthenticator(ACCApplication.getInstance(), baseUrl)
  }

}
