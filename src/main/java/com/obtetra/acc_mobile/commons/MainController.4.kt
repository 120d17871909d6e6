package com.obtetra.acc_mobile.commons

import android.graphics.Bitmap
import com.obtetra.acc_mobile.data.ConnectionResult
import com.obtetra.acc_mobile.data.Constant
import com.obtetra.acc_mobile.data.SystemCatalog
import com.obtetra.acc_mobile.data.gid.GidAlarm
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidGateway
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.exception.SocketErrorBundle
import com.obtetra.acc_mobile.fragments.recorded_video.ampplayer.RecordedFragment
import com.obtetra.acc_mobile.models.response.AlertHistory
import com.obtetra.acc_mobile.models.response.CameraInfo
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.rest.ObtetraService
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.ExecutorService
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import retrofit2.Call
import retrofit2.Callback

class MainController internal constructor
    ( private val executorServiceCacheThread: ExecutorService
    , private val systemCatalog: SystemCatalog
    , private val logger: LogUtils)
{

    // One listener per queried site, all sharing one set for a round. Each completion removes its
    // own site, and the final listener fires once the set is empty.
    class CamerasFromSiteListener constructor(val resultSet: HashSet<Site>, val site: Site, val finalListener: ResponseHandler.Listener<Void>) : ResponseHandler.Listener<Void> {
        override fun onResponse(response: Void?) {
            resultSet.remove(site)
            if(resultSet.size == 0){
                finalListener.onResponse(null)
            }
        }
    }

    fun getAllCamerasFromSites(listener: ResponseHandler.Listener<Void>) {
        systemCatalog.deleteAllCameras() //make sure camera list is clean
        val resultSet: HashSet<Site> = HashSet()
        var site: Site
        val systemCatalogCameras = systemCatalog.serversSync
        for (i in systemCatalogCameras.indices) {
            site = systemCatalogCameras[i]
            if ((site.status == Site.SiteStatus.AUTHENTICATED || site.status == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION)) {
                // The site is added before its request starts, so its completion listener has an
                // entry to remove.
                resultSet.add(site)
                getCamerasFromSite(site, CamerasFromSiteListener(resultSet, site, listener))
            } else {
                val gidSite = site.gidServer
                deleteCameras(gidSite)
            }
        }
        // Without this, the final listener would never be called, because no per-site listener
        // exists to call it.
        if (resultSet.size == 0 ) //if there were no sites to query, respond right away
            listener.onResponse(null)
    }

    class CameraGetListener constructor(val mainController: MainController
                                         ,val site: Site
                                         ,val cameraId: String?
                                         ,val listener: ResponseHandler.Listener<CameraInfo>?
                                         ,val errorListener: ResponseHandler.ErrorListener?) : ResponseHandler.Listener<CameraInfo> {
        /**
         * The caller's listener is notified before the catalog is updated with the response.
         */
        override fun onResponse(response: CameraInfo?) {
            if(listener != null)
                listener.onResponse(response)
            mainController.systemCatalog.addCameraFromCameraInfo(site, response)
        }
    }

    class CameraGetErrorListener constructor(val mainController: MainController
                                              ,val site: Site
                                              ,val cameraId: String?
                                              ,val listener: ResponseHandler.Listener<CameraInfo>?
                                              ,val errorListener: ResponseHandler.ErrorListener?) : ResponseHandler.ErrorListener {
        /**
         * The caller's error listener is always told first. Non-API errors only go to
         * handleWebServiceError. API errors produce a placeholder camera entry with an empty name.
         */
        override fun onErrorResponse(errorBundle: ErrorBundle) {
            if(errorListener != null) {
                errorListener.onErrorResponse(errorBundle)
            }
            if(errorBundle !is ApiErrorBundle){
                mainController.handleWebServiceError(errorBundle, site.gidServer)
                return;
            }

            var result = CameraInfo()
            // Placeholder gid is "<serverUniqueId>_<cameraId>", e.g. server "S1" and camera "42"
            // give "S1_42".
            result.gid = site.gidServer.serverUniqueId + "_" + cameraId
            result.name = "" //TODO FIND OUT HOW TO GET CAMERA NAME

            val cameraGid = GidCamera(site.gidServer.serverUniqueId, result.gid!!)
            val camera = mainController.systemCatalog.getCamera(cameraGid)

            // An unknown camera gets the placeholder with the error's stateMessage. A known camera
            // is overwritten only when isSameConnectionStatus holds. Otherwise the catalog and
            // listener are left untouched.
            if (camera == null) {
                result.stateMessage = errorBundle.stateMessage
                if (listener != null) {
                    listener.onResponse(result)
                }
                mainController.systemCatalog.addCameraFromCameraInfo(site, result)
            } else if (camera.isSameConnectionStatus(errorBundle)) {
                if (listener != null) {
                    listener.onResponse(result)
                }
                mainController.systemCatalog.addCameraFromCameraInfo(site, result)
            }
        }
    }

    fun getCameraFromSite(site: Site?, cameraId: String?, listener: ResponseHandler.Listener<CameraInfo>?, errorListener: ResponseHandler.ErrorListener?) {
        // Covers both a null site and a site with no selected gateway. The error goes through
        // postOnMainThread rather than being called inline.
        if(site?.gatewaySelected == null){
            postOnMainThread(GetCameraErrorRunnable(errorListener))
            return
        }
        // site is non-null here because the null-safe check above returns for a null site.
        val gateway = getGateway(site!!.gatewaySelected!!)
        val socketClient = gateway?.socketClient
        if(socketClient == null){
            postOnMainThread(Runnable {
                errorListener?.onErrorResponse(ApiErrorBundle(null, "Couldn't get camera from site: SocketClient is null"))
            })
            return
        }
        socketClient.cameraGet(site.sessionToken, cameraId, CameraGetListener(this, site, cameraId, listener, errorListener), CameraGetErrorListener(this, site, cameraId, listener, errorListener))
    }

    class AlertsFromSiteListener constructor(val resultSet: HashSet<Site>, val site: Site, val finalListener: ResponseHandler.Listener<Void>) : ResponseHandler.Listener<Void> {
        override fun onResponse(response: Void?) {
            resultSet.remove(site)
            if(resultSet.size == 0){
                finalListener.onResponse(null)
            }
        }
    }

    fun getAllAlertsFromSites(listener: ResponseHandler.Listener<Void>) {
        deleteAllAlarms() ////make sure alert list is clean
        val resultSet: HashSet<Site> = HashSet()
        val systemCatalogCameras = systemCatalog.serversSync
        for (i in systemCatalogCameras.indices) {
            val site = systemCatalogCameras[i]
            if ((Site.SiteStatus.AUTHENTICATED == site.status || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.status)) {
                resultSet.add(site)
                getAlertsFromSite(site, AlertsFromSiteListener(resultSet, site, listener))
            } else {
                systemCatalog.deleteAlarms(site.gidServer)
            }
        }
        if (resultSet.size == 0) //if there were no sites to query, respond right away
            listener.onResponse(null)
    }

    class MpdErrorListener(val errorListener: ResponseHandler.ErrorListener): ResponseHandler.ErrorListener{
        override fun onErrorResponse(errorBundle: ErrorBundle?) {
            errorListener.onErrorResponse(errorBundle)
        }
    }

    class MpdRestCallback(val time: String?
                           ,val gateway: Gateway
                           ,val site: Site
                           ,val camera: Camera
                           ,val errorListener: ResponseHandler.ErrorListener
                           ,val listener: ResponseHandler.Listener<String?>): Callback<String> {
        override fun onFailure(call: Call<String>?, t: Throwable?) {
            errorListener.onErrorResponse(ApiErrorBundle(null, t?.message))
        }

        /**
         * A null response and a non-2xx response both go to the error listener, the latter
         * carrying the HTTP message.
         */
        override fun onResponse(call: Call<String>?, response: retrofit2.Response<String>?) {
            if(response == null || !response.isSuccessful){
                val errorMessage = response?.message()?: "Response is null"
                errorListener.onErrorResponse(ApiErrorBundle(null, errorMessage))
                return
            }
            // A missing body is treated as an empty string rather than an error.
            var body = response?.body()?: ""
            // A non-null time selects the recorded URL. Otherwise the live URL is built from the
            // body.
            if(time != null){
                val locTimeZone = DateTimeZone.getDefault()
                // True for any default zone whose id is not exactly "UTC", including zones that
                // happen to have a zero offset.
                val dateTimeDtZzz = !locTimeZone.id.equals("UTC")
                val contextGateway = Util.getContextFromGateway(gateway, site)
                // Gateway clock skew in seconds, e.g. nowTime 1,000,060,000 ms and as_of
                // 1,000,000,000 ms give 60. This is 0 when no gateway context is found.
                val timeOffsetSeconds = if(contextGateway == null) 0 else (contextGateway.nowTime.epochTimeMilliseconds - contextGateway.as_of.epochTimeMilliseconds)/1000
                listener.onResponse(Util.computeMPDUrl(body, camera.gidCamera.cameraGid, gateway, site, time, timeOffsetSeconds, false, dateTimeDtZzz))
            }else{
                listener.onResponse(Util.computeMPDUrlLive(body, camera.gidCamera.cameraGid, gateway, site, false))
            }
        }

    }



    fun getMpd(gidCamera: GidCamera,
               t: String?,
               t_min: String?,
               t_max: String?,
               listener: ResponseHandler.Listener<String?>,
               errorListener: ResponseHandler.ErrorListener){


        val site = systemCatalog.getSiteAssociatedWithSiteObject(gidCamera)
        // With no gateway, the request is never sent. The failure is logged and reported as a
        // SocketErrorBundle.
        val gateway: Gateway? = getGateway(site.gidServer)
        if(gateway == null){
            logger.info("Could not get mpd snapshot: Gateway is null")
            errorListener.onErrorResponse(SocketErrorBundle("Gateway is null"))
            return
        }
        val sessionToken = site.sessionToken
        val cameraId: String = gidCamera.cameraGid

        gateway.socketClient.mediaGetMpd(cameraId, sessionToken, t, t_min, t_max, listener, MpdErrorListener(errorListener) )
    }


    fun getMpdFromRest(camera: Camera, site: Site, gateway: Gateway, time: String?, t_min: String?, t_max: String?,  listener: ResponseHandler.Listener<String?>, errorListener: ResponseHandler.ErrorListener) {

        val restService: ObtetraService? = gateway.obtetraService //Api Rest Client
        if (restService == null) {
            errorListener.onErrorResponse(ApiErrorBundle(NullPointerException(), "Obtetra Service is null"))
            return
        }
        // Only the live case builds a URL here. Live versus recorded is decided again from time
        // inside MpdRestCallback.
        val url: String = if (time == null) Util.computeMPDUrlLive(gateway, site, camera.gidCamera.cameraGid) else ""

        val call = restService.getStreamMPDLive(url)
        call.enqueue(MpdRestCallback(time,gateway,site,camera,errorListener,listener))
    }


    fun getAudioTalkdownStatus(gidCamera: GidCamera, obtetraService: ObtetraService?, listener: ResponseHandler.Listener<HashSet<Constant.AudioContentType?>>?, errorListener: ResponseHandler.ErrorListener?){

        // The work is handed to the executor, so this returns before the status is known.
        executorServiceCacheThread.execute(
                AudioTalkdownStatusRunnable(this, gidCamera, listener, errorListener, obtetraService)
        )
    }

    fun getLiveSnapshot(gidCamera: GidCamera, width: Int, height: Int, lowerQuality: Boolean, shouldScaleBitmap: Boolean, listener: ResponseHandler.Listener<Bitmap?>?, errorListener: ResponseHandler.ErrorListener?) {
        // 'Live' sender is using socket streaming

        val connectionStatus = Util.getCameraConnectionStatus(gidCamera)

        // Only CONNECTED cameras are queried. Any other status reports that status's own
        // errorBundle and sends nothing.
        if (connectionStatus.status === ConnectionResult.Status.CONNECTED) {
            val gateway: Gateway? = getGateway(gidCamera)
            val socketClient = gateway?.socketClient

            if (socketClient == null) {
                errorListener?.onErrorResponse(ApiErrorBundle(null, "GetLiveSnapshot failed: Gateway or api client is null"))
                return
            }

            val cameraId = gidCamera.cameraGid                        //Camera id associated with video stream
            // May be null when no site is found for the camera; it is passed on as is.
            val session: String? = getSite(gidCamera)?.sessionToken //Session token for authorization
            val type = "jpeg"                                         // MEDIA_IMAGE_TYPE
            val container = "video"                                   // MEDIA_CONTAINER_TYPE
            val metadata: String? = null

            socketClient.mediaGet(cameraId, session, type, container, metadata,
                    width, height, lowerQuality, shouldScaleBitmap, null,
                    null, null, listener,
                    object : ResponseHandler.ErrorListener {
                        override fun onErrorResponse(errorBundle: ErrorBundle) {
                            errorListener?.onErrorResponse(errorBundle)


                            // The caller hears about the error first, then the site built from the
                            // camera's serverGid is handled.
                            handleWebServiceError(errorBundle, GidSite(gidCamera.serverGid))
                        }
                    })
        } else {
            errorListener?.onErrorResponse(connectionStatus.errorBundle)
        }

    }

    fun getRecordedSnapshot(gidCamera: GidCamera, width: Int, height: Int, lowerQuality: Boolean, shouldScaleBitmap: Boolean, timestamp: String?, listener: ResponseHandler.Listener<Bitmap?>?, errorListener: ResponseHandler.ErrorListener?) {
        val connectionStatus = Util.getCameraConnectionStatus(gidCamera)

        if(connectionStatus.status === ConnectionResult.Status.CONNECTED) {
            val startTimeStr = Util.getMediaTimeStamp(timestamp)
            // timestamp must be text DateTime.parse accepts, otherwise it throws before any
            // request is sent.
            val dateTimeStr = DateTime.parse(timestamp)
            // seek bounds 2.5 seconds either side of the requested time
            val getPrevSeekTime = Util.getMediaTimeStamp(dateTimeStr.plus(2500))
            val getNextSeekTime = Util.getMediaTimeStamp(dateTimeStr.minus(2500))
            val gateway = getGateway(gidCamera)
            val socketClient = gateway?.socketClient


            if(socketClient != null) {
                val cameraId = gidCamera.getCameraGid()
                val type = "jpeg"               //MEDIA_IMAGE_TYPE
                val container = "video"         //MEDIA_CONTAINER_TYPE
                val metadata: String? = null
                val session = getSite(gidCamera)?.sessionToken
                        ?: ""   //Session token for authorization
                socketClient.mediaGet(cameraId, session, type, container, metadata,
                        width, height, lowerQuality, shouldScaleBitmap, startTimeStr,
                        getPrevSeekTime, getNextSeekTime,
                        listener,
                        object : ResponseHandler.ErrorListener {
                            override fun onErrorResponse(errorBundle: ErrorBundle) {
                                errorListener?.onErrorResponse(errorBundle)


                                var site = getSite(gidCamera)
                                handleWebServiceError(errorBundle, site?.gidServer)
                            }
                        })
            }
        }else{
            errorListener?.onErrorResponse(connectionStatus.errorBundle)
        }
    }

    // Second stage of the extended-video check. It re-checks at startTime, adjusted to the site's
    // zone and shifted by 15 seconds, and reports 1 or 0 from that check.
    class IsExtendedVideoListener(val mainController: MainController, val finalListener: ResponseHandler.Listener<Int>, val loadingType: RecordedFragment.ExtendedVideoType, val startTime: DateTime, val socketClient: ApiClient, val cameraId: String, val session: String) : ResponseHandler.Listener<Boolean> {
        override fun onResponse(response: Boolean?) {
            if( response == null || response == false ) {
                finalListener.onResponse(0) //Both extended video requests return a 0
            }

            var milliSeconds = 15000

            if( RecordedFragment.ExtendedVideoType.NEXT == loadingType ) {
                // NEXT steps back 15 seconds, otherwise forward
                milliSeconds = -15000
            }

            // withDurationAdded with scalar 1 adds milliSeconds once, e.g. 10:00:00 with NEXT
            // gives 09:59:45.
            var timeDiff = Util.getDateTimeZoneAdjustedTime(startTime, mainController.systemCatalog).withDurationAdded( milliSeconds.toLong(), 1 )

            mainController.isExtendedVideoAvailable(socketClient, cameraId, session, timeDiff,
                    object : ResponseHandler.Listener<Boolean> {
                        override fun onResponse(response: Boolean?) {
                            finalListener.onResponse(if (response == null || response == false) 0 else 1 )
                        }
                    }
            )
        }
    }

    // Reports -1 for no gateway, 0 when no video is found and 1 when it is. The first check is 15
    // s after the start for NEXT and 15 s before it otherwise, e.g. start 10:00:00 with NEXT
    // checks 10:00:15.
    fun isExtendedVideoAvailable(gidGateway: GidGateway, session: String, cameraId: String, videoStartTime: DateTime, extendedVideoType: RecordedFragment.ExtendedVideoType, listener: ResponseHandler.Listener<Int>) {

        val gateway = getGateway(gidGateway)

        if(gateway == null) {
            listener.onResponse(-1) //-1 signals that no gateway was found
            return
        }

        val socketClient = gateway.socketClient

        val checkTime = when (RecordedFragment.ExtendedVideoType.NEXT == extendedVideoType) {
            true -> videoStartTime.plusMillis(15000)
            else -> videoStartTime.minusMillis(15000)
        }
        isExtendedVideoAvailable( socketClient, cameraId, session, checkTime, IsExtendedVideoListener(this@MainController, listener, extendedVideoType, videoStartTime, socketClient, cameraId, session) )
    }

    // Checks a 5-second window centred on requestTime, e.g. 10:00:15 gives min 10:00:12.5 and max
    // 10:00:17.5.
    private fun isExtendedVideoAvailable(socketClient: ApiClient, cameraId: String, session: String, requestTime: DateTime, listener: ResponseHandler.Listener<Boolean>) {
        var mediaCheckMaxTime = requestTime.plusMillis(2500)
        var mediaCheckMinTime = requestTime.minusMillis(2500)

        var mediaCheckStartTime = Util.getMediaTimeStamp(requestTime)
        var mediaCheckMaxTimeString = Util.getMediaTimeStamp(mediaCheckMaxTime)
        var mediaCheckMinTimeString = Util.getMediaTimeStamp(mediaCheckMinTime)

        socketClient.mediaCheck( cameraId, session, mediaCheckStartTime, mediaCheckMaxTimeString, mediaCheckMinTimeString, listener )
    }

    fun getAlertHistory(alarmGid: GidAlarm, listener: ResponseHandler.Listener<ArrayList<AlertHistory>>, errorListener: ResponseHandler.ErrorListener) {
        val alarm = getAlarm(alarmGid)

        var fromDate: String?= null
        var toDate: String?= null

        val gidSite = GidSite(alarmGid.serverGid)

        // A missing alarm and a disconnected site both report the same "Gateway is null" text.
        if (alarm == null || !Util.isSiteConnected(gidSite)) {
            errorListener.onErrorResponse(SocketErrorBundle("Gateway is null"))
            return
        }

        // These !! assume a connected site always exists and has a selected gateway with an
        // available gateway object; they throw otherwise.
        val site = getSite(gidSite)!!
        val gateway = getGateway(site.gatewaySelected!!)!!
        val socketClient = gateway.socketClient

        if( alarm.alarmInfo.timeOfMostRecentPurge == null ) {
            // The window is anchored one minute after the most recent activation and spans 7 days,
            // e.g. activation 12:00 on the 8th gives 12:01 on the 8th and 12:01 on the 1st.
            var toDateTime: DateTime = DateTime.parse(alarm.alarmInfo.mostRecentActivation).plusMinutes(1)
            var fromDateTime: DateTime = toDateTime.minusDays(7)

            fromDate = toDateTime.toString()
            toDate = fromDateTime.toString()
        } else {
            var toDateTime: DateTime = DateTime.parse(alarm.alarmInfo.mostRecentActivation).plusMinutes(1)
            var fromDateTime: DateTime = toDateTime.minusDays(7)

            var purgeDateTime: DateTime = DateTime.parse(alarm.alarmInfo.timeOfMostRecentPurge)

            // A purge older than the 7-day bound leaves that bound in place. A more recent purge
            // replaces it, so no history from before the purge is requested.
            if( purgeDateTime.isBefore(fromDateTime.millis) ) {
                fromDate = toDateTime.toString()
                toDate = fromDateTime.toString()

            } else {
                fromDate = toDateTime.toString()
                toDate = purgeDateTime.toString()
            }
        }

        socketClient.alertHistoryGet(
                site.sessionToken, alarm.gidAlarm.alarmGid, fromDate, toDate, "10", "TRIGGERED",
                AlertHistoryListener(errorListener, listener),
                object : ResponseHandler.ErrorListener {
                    override fun onErrorResponse(errorBundle: ErrorBundle) {
                        errorListener.onErrorResponse(errorBundle)
                        handleWebServiceError(errorBundle, gidSite)
                    }
                })

    }

    // Collects pages for one request, so a fresh instance is needed per call. The accumulated list
    // is delivered only when a page's cursor has no offset set.
    private class AlertHistoryListener(val errorListener: ResponseHandler.ErrorListener, val responseListener: ResponseHandler.Listener<ArrayList<AlertHistory>>) : ResponseHandler.Listener<AlertHistory>{

        private val resultArrayList = ArrayList<AlertHistory>()

        override fun onResponse(response: AlertHistory) {
            // Reverses the response's own list in place before appending, so each page is added
            // latest first.
            response.alerts.reverse() //reverse the order to put latest alerts first
            resultArrayList.addAll(response.alerts)
            if(response.cursor.isOffsetSet) {
                response.cursor.run {
                    getAlertHistoryWithOffset(offset, next, previous,
                            GidAlarm(response.alertHistoryInfo.triggeredAlarmUniqueID, response.alertHistoryInfo.startTime),
                            "", "")
                }
            }else{
                responseListener.onResponse(resultArrayList)
            }
        }

    }
}
