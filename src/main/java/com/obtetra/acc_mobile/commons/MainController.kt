package com.obtetra.acc_mobile.commons

import com.annimon.stream.function.Predicate
import com.obtetra.acc_mobile.data.Constant
import com.obtetra.acc_mobile.data.events.notification.SiteStatusEvent
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.models.response.AlertHistory
import com.obtetra.acc_mobile.models.response.AlertHistoryList
import com.obtetra.acc_mobile.models.response.CameraInfo
import com.obtetra.acc_mobile.models.response.MediaSpeakerInfo
import com.obtetra.acc_mobile.models.response.SiteInfo
import com.obtetra.acc_mobile.networks.rest.ObtetraService
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

class MainController {
    object ConnectedGatewayFilter : Predicate<Gateway> {
        override fun test(value: Gateway): Boolean {
            // Only gateways whose status is exactly connected pass.
            return Gateway.GatewayStatus.connected == value.status
        }
    }

    class ManualSiteGatewayErrorListener(
            private val controller: MainController,
            private val gateway: Gateway,
            private val siteInfo: SiteInfo?,
            private val siteName: String
    ) : ResponseHandler.ErrorListener {
        override fun onErrorResponse(errorBundle: ErrorBundle?) {
            val gidGateway = gateway.getGidGateway()

            siteInfo?.let {
                //delete manual site
                val gidSite = GidSite(it.id)
                val hiddenSite = controller.getSite(gidSite)
                hiddenSite?.let {
                    val removed = it.disconnectGateway(gidGateway)
                    if (removed) {
                        // Resources are refreshed only when the gateway was actually detached; an
                        // unknown gateway leaves the site untouched.
                        controller.updateSiteResources(it, true)
                        //create placeholder site with the same name
                        val placeholderSites = controller.getSite(SameNameSiteFilter(this))
                        if (placeholderSites.isEmpty()) {
                            controller.addPlaceholderSite(siteName)
                        }
                        // The placeholder is added before the manual site is deleted, so a site
                        // with this name always stays listed.
                        controller.deleteManualSite(gidSite)
                        controller.postCameraListUpdateEvent()
                        controller.postAlertListUpdateEvent()
                    }
                }
                //the site status is posted as UNKNOWN
                controller.postServerEvent(SiteStatusEvent(gidSite, Site.SiteStatus.UNKNOWN, true))
            }
            // This log runs on every error, including when siteInfo is null and nothing else
            // happened.
            controller.logger.info("Hidden Site:" + siteName + "does not exist in: " + gateway.getGidGateway())
        }

        class SameNameSiteFilter(private val manualSiteGatewayErrorListener: ManualSiteGatewayErrorListener) : Predicate<Site> {
            override fun test(value: Site): Boolean {
                // Exact, case-sensitive match against the name this listener was built with.
                return value.name == manualSiteGatewayErrorListener.siteName
            }
        }
    }

    class AlertHistoryResponseListener(private val errorListener: ResponseHandler.ErrorListener, private val listener: ResponseHandler.Listener<ArrayList<AlertHistory>>) : ResponseHandler.Listener<AlertHistoryList> {
        override fun onResponse(alertHistoryList: AlertHistoryList) {
            val alarmHistoryList = alertHistoryList.getAlarmHistoryList()
            // An empty history goes to the error listener with "No activation", so the success
            // listener never gets an empty list.
            if (alarmHistoryList.size == 0) {
                errorListener.onErrorResponse(ApiErrorBundle(null, "No activation"))
            } else {
                listener.onResponse(alarmHistoryList)
            }
        }

    }

    class AlertsSiteCompletionListener(private val connectedSites: HashSet<Site>?, private val site: Site, private val listener: ResponseHandler.Listener<Void>?) : ResponseHandler.Listener<Void> {
        override fun onResponse(voidResponse: Void?) {
            // Each site removes itself from the shared set of pending sites; the set being empty
            // means the last one has finished.
            connectedSites!!.remove(site)
            if (connectedSites.size == 0) {
                listener!!.onResponse(null)
            }
        }

    }

    class CamerasSiteCompletionListener(private val connectedSites: MutableSet<Site>, private val site: Site, private val listener: ResponseHandler.Listener<Void>?) : ResponseHandler.Listener<Void> {
        override fun onResponse(voidResponse: Void?) {
            // Same counting as the alerts listener: the completion callback fires once the last
            // pending site has finished.
            connectedSites.remove(site)
            if (connectedSites.isEmpty()) {
                listener!!.onResponse(null)
            }
        }

    }

    class FetchEntityErrorListener(private val errorListener: AsyncResponse.ErrorListener) : ResponseHandler.ErrorListener {
        override fun onErrorResponse(errorBundle: ErrorBundle) {
            // Keeps both the message and the original exception when converting to the async error
            // type.
            errorListener.onErrorResponse(Error(errorBundle.getErrorMessage(), errorBundle.getException()))
        }

    }

    class AudioStatusListener(private val listener: ResponseHandler.Listener<Boolean>?) : ResponseHandler.Listener<Boolean> {
        override fun onResponse(result: Boolean?) {
            if (listener != null) {
                listener.onResponse(result)
            }
        }
    }

    //queries the speaker info; if that fails, falls back to probing PCMU audio status
    class TalkdownStatusTask(val controller: MainController, val gidCamera: GidCamera, val listener: ResponseHandler.Listener<HashSet<String>>?, val errorListener: ResponseHandler.ErrorListener?, val obtetraService: ObtetraService) : Runnable {
        override fun run() {
            // The speaker-info query comes first; any error from it switches to the PCMU
            // audio-status probe.
            controller.getMediaSpeakerInfo(gidCamera, SpeakerInfoListener(this), TalkdownStatusErrorListener(this))
        }
    }

    class SpeakerInfoListener(private val task: TalkdownStatusTask) : ResponseHandler.Listener<MediaSpeakerInfo> {
        override fun onResponse(speakerInfo: MediaSpeakerInfo) {
            // Both conditions are needed: an enabled speaker with zero codecs is still reported as
            // an error.
            if (speakerInfo.speakerEnabled && speakerInfo.availableAudioCodecs.size > 0) {
                task.controller.postOnMainThread(object : Runnable {
                    override fun run() {
                        task.listener?.let {
                            val speakerOnCodecs = hashSetOf<String>()
                            // The codecs are copied into a new set, so the listener gets its own
                            // HashSet rather than the response's collection.
                            speakerOnCodecs.addAll(speakerInfo.availableAudioCodecs)
                            it.onResponse(speakerOnCodecs)
                        }
                    }

                })

            } else {
                task.controller.postOnMainThread(object : Runnable {
                    override fun run() {
                        task.errorListener?.let {
                            it.onErrorResponse(ApiErrorBundle(null, "Speaker not enabled or no available codec"))
                        }
                    }

                })
            }
        }

    }

    class TalkdownStatusErrorListener(val task: TalkdownStatusTask) : ResponseHandler.ErrorListener{
        override fun onErrorResponse(errorBundle: ErrorBundle?) {
            // Runs on any speaker-info error, with or without a bundle.
            task.controller.getAudioStatus(task.gidCamera, task.obtetraService, Constant.AudioContentType.MEDIA_TYPE_PCMU, PcmuProbeListener(this))
        }

    }

    class PcmuProbeListener(private val owner: TalkdownStatusErrorListener): ResponseHandler.Listener<Boolean> {
        override fun onResponse(talkdownStatus: Boolean) {
            if(talkdownStatus){
                //post codec set - only PCMU
                owner.task.controller.postOnMainThread(object : Runnable {
                    override fun run() {
                        owner.task.listener?.let {
                            val speakerOnCodecs = hashSetOf<String>()
                            // The probe confirms PCMU alone, so the reported set always holds
                            // exactly that one codec.
                            speakerOnCodecs.add(Constant.AudioContentType.MEDIA_TYPE_PCMU)
                            it.onResponse(speakerOnCodecs)
                        }
                    }
                })
            }else{
                owner.task.controller.postOnMainThread(object : Runnable {
                    override fun run() {
                        owner.task.errorListener?.let {
                            it.onErrorResponse(ApiErrorBundle(null, "Speaker not enabled"))
                        }
                    }
                })

            }
        }
    }

    class CameraFromSiteListener(private val controller: MainController, private val site: Site, private val cameraId: String, private val listener: ResponseHandler.Listener<CameraInfo>?, private val errorListener: ResponseHandler.ErrorListener?) : ResponseHandler.Listener<CameraInfo> {
        override fun onResponse(cameraInfo: CameraInfo) {
            val gidCamera = GidCamera(site.getGidServer(), cameraInfo.id)
            val camera = controller.getCamera(gidCamera)
            // The cached camera is updated only if one exists for this server and id; the listener
            // is notified either way.
            camera?.setCameraInfo(cameraInfo)
            controller.postOnMainThread(object : Runnable {
                override fun run() {
                    listener?.onResponse(cameraInfo)
                }
            })
        }

    }

    class CameraFromSiteErrorListener(private val controller: MainController, private val site: Site, private val cameraId: String, private val listener: ResponseHandler.Listener<CameraInfo>?, private val errorListener: ResponseHandler.ErrorListener?) : ResponseHandler.ErrorListener {
        override fun onErrorResponse(errorBundle: ErrorBundle?) {
            // The caller's error callback runs on the main thread, while handleWebServiceError
            // runs on the calling thread right after posting.
            controller.postOnMainThread(object : Runnable {
                override fun run() {
                    errorListener?.onErrorResponse(errorBundle)
                }
            })
            controller.handleWebServiceError(errorBundle!!, site.getGidServer())
        }

    }

    /**
     * Reports the case where the site or the selected gateway could not be resolved.
     */
    class CameraSiteNotFoundRunnable(private val errorListener: ResponseHandler.ErrorListener?) : Runnable {
        override fun run() {
            errorListener?.onErrorResponse(ApiErrorBundle(null, "Couldn't get camera from site: site or gatewaySelect is null"))
        }
    }

    class MpdErrorListener(private val errorListener: ResponseHandler.ErrorListener) : ResponseHandler.ErrorListener {
        override fun onErrorResponse(errorBundle: ErrorBundle?) {
            errorListener.onErrorResponse(errorBundle)
        }
    }
}
