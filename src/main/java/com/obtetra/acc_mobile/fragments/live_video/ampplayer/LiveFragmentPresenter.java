/*
 * Drives the live view of one camera: it picks and builds a streaming pipeline, passes player
 * events and errors to the attached view, and turns digital output, intercom, audio talk-down,
 * video analytics and PTZ requests into MainController calls whose callbacks become view
 * callbacks. Streaming starts at initPlayer and goes through getStreamMPD, which requests a
 * manifest and then calls setupLiveStreamWithMpd on success or setupLiveStreamWithoutMPD on
 * failure; both paths end in configLiveStream and updateVideoFrame. Each setup cleans and replaces
 * the shared mPlayer and mStreamController, while one listener built in the constructor serves
 * every controller. Video errors start the retry client and a started video stream stops it;
 * hasVideoResized holds back time updates until the frame has been sized, and stopStreaming resets
 * it.
 */
package com.obtetra.acc_mobile.fragments.live_video.ampplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.BasePresenter;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.PTZManualControlView;
import com.obtetra.acc_mobile.commons.boundingBox.BoundingBoxClient;
import com.obtetra.acc_mobile.data.ConnectionResult;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.events.notification.CameraEvent;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.BoundingBoxes;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZFieldOfView;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZImagePanelSize;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZROI;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.exception.AMPPlayerErrorBundle;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.exception.AudioErrorBundle;
import com.obtetra.acc_mobile.exception.SocketErrorBundle;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.models.response.PTZInfo;
import com.obtetra.acc_mobile.models.response.StreamMetaInfo;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler;
import com.obtetra.acc_mobile.networks.webrtc.RTCStreamDownloader;
import com.obtetra.acc_mobile.player.SingleCameraRetryClient;
import com.obtetra.acc_mobile.player.SingleCameraRetryListener;
import com.obtetra.acc_mobile.player.imagepolling.AMPImageRepositoryImpl;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;
import com.obtetra.libampplayer.AMPEntity.AMPError;
import com.obtetra.libampplayer.AMPEntity.AMPOption;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;
import com.obtetra.libampplayer.AMPEntity.AMPRotation;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream;
import com.obtetra.libampplayer.AMPModel.MPDInfo;
import com.obtetra.libampplayer.AMPPlayer;
import com.obtetra.libampplayer.AMPPlayerMode;
import com.obtetra.libampplayer.AMPPlayerView.AMPPlayerView;
import com.obtetra.libampplayer.AMPStreamController.StreamController;
import com.obtetra.libampplayer.AMPStreamController.StreamControllerHDSM;
import com.obtetra.libampplayer.AMPStreamController.StreamControllerImagePolling;
import com.obtetra.libampplayer.AMPStreamController.StreamControllerListener;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProvider;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProviderMPD;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProviderManual;
import com.obtetra.libampplayer.AMPUtil;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * The presenter is also the bounding-box client's listener, so the client reads playback time from
 * it through getCurrentTime and hands boxes and errors back through displayBoundingBoxes and
 * onError. View calls are guarded by getMvpView() != null or isViewAttached() in most places,
 * because async callbacks can arrive after the view has detached.
 */
public class LiveFragmentPresenter extends BasePresenter<LiveFragmentMvpView> implements BoundingBoxClient.BoundingBoxClientListener {

    /**
     * Passed to the HashMap constructor as an initial capacity, which only presizes the table and
     * does not cap how many entries the map may hold.
     */
    private static final int METADATA_CACHE_CAPACITY = 1000;
    /**
     * updateMetadataCacheOnBuffer empties the whole cache once it holds more than this many
     * entries: at 201 entries it is cleared, at 200 it is kept.
     */
    private static final int METADATA_CACHE_UPDATE_THRESHOLD = 200;

    /**
     * Starts as a LIVE player with no image repository so that cleanup code has an object to work
     * on before any setup runs. The first setup cleans this instance and swaps in a new player
     * built for the chosen mode.
     */
    private AMPPlayer mPlayer = new AMPPlayer(AMPPlayerMode.LIVE, null);

    /**
     * Both stay null until one of the setup methods runs. handleStreamMatrixChanged checks for
     * null, but startStreaming and enableFisheyeHdsm dereference mStreamController directly, so
     * they need a setup to have completed first.
     */
    private StreamController mStreamController;
    private StreamProvider mStreamProvider;

    /**
     * Set only through setIsVideoAnalyticsEnable; checkVideoAnalyticsCapability reports its result
     * to the view but does not write this flag, so a caller must store the outcome here before
     * startStreamingMetaData can succeed.
     */
    private boolean isVideoAnalyticsEnabled = false;
    private HashMap<String, StreamMetaInfo> mMetadataCache = new HashMap<>(METADATA_CACHE_CAPACITY);
    /**
     * The no-argument Handler binds to the looper of the thread that builds the presenter. It is
     * shared with the retry client, and stopStreaming clears every callback and message queued on
     * it.
     */
    private Handler mHandler = new Handler();

    /**
     * The constructor wires up the stream listener, the bounding-box client and the retry client,
     * all bound to the same camera. The bounding-box client receives a WeakReference to this
     * presenter, so that client does not by itself keep the presenter alive. Field initializers
     * such as the PTZ baseline run before this body.
     */
    public LiveFragmentPresenter(GidCamera gidCamera) {
        this.mStreamControllerListener = configAMPStreamControllerListener(gidCamera);
        this.mBoundingBoxClient = new BoundingBoxClient(gidCamera);
        this.mBoundingBoxClient.setListener(new WeakReference<>(this));

        //Video Stream Retrying
        this.mRetryClient = new SingleCameraRetryClient(gidCamera, mHandler, new SingleCameraRetryListener() {
            @Override
            public void onRetrySucceed(GidCamera gidCamera) {
                // A successful retry is only broadcast as a CameraEvent on the default EventBus;
                // nothing in this presenter restarts the stream here, so any reaction depends on
                // the bus's subscribers.
                EventBus.getDefault().post(new CameraEvent(gidCamera));
            }

            @Override
            public void onRetrying(GidCamera gidCamera) {
                // Inside this anonymous class getClass() returns the anonymous listener class, so
                // the log lines are filed under that class and not under the presenter.
                LogUtils.getLogger(getClass()).info("Retrying camera:" + gidCamera.toString());

            }
        });
        // Starting at false keeps onStreamTimeUpdate from reaching the view until updateVideoFrame
        // has sized the frame.
        hasVideoResized = false;
    }

    /**
     * Only delegates to getStreamMPD. The snapshot size is used later as the full resolution for
     * image polling, or as the maximum video size when no manifest is available.
     */
    public void initPlayer(Activity activity, GidCamera gidCamera, Point snapshotSize, AMPPlayerView textureView) {
        getStreamMPD(activity, gidCamera, textureView, snapshotSize);
    }

    //STREAMING
    private StreamControllerListener mStreamControllerListener;

    /**
     * Returns a listener closed over gidCamera. Each callback translates a player or controller
     * event into a view call, and the error callbacks also decide whether to start the retry
     * client.
     */
    private StreamControllerListener configAMPStreamControllerListener(GidCamera gidCamera) {
        return new StreamControllerListener() {

            @Override
            public void onVideoStreamWillStart(AMPVideoStream stream) {
                // These run before a stream starts, which is the point at which its downloader can
                // still be swapped. For a camera reached over WebRTC, the stream's URL is handed
                // to an RTCStreamDownloader; otherwise the stream keeps whatever downloader the
                // controller gave it.
                if (MainController.getInstance().isConnectionWebRtcForObject(gidCamera)) {
                    stream.setDownloader(new RTCStreamDownloader(stream.getStreamUrl(), gidCamera));
                }
            }

            @Override
            public void onAudioStreamWillStart(AMPAudioStream stream) {
                if (MainController.getInstance().isConnectionWebRtcForObject(gidCamera)) {
                    stream.setDownloader(new RTCStreamDownloader(stream.getStreamUrl(), gidCamera));
                }
            }

            // Tile playback and tile loading map onto the view's update-completed and
            // update-in-progress states respectively.
            @Override
            public void onTileStreamPlaying() {
                if (getMvpView() != null) {
                    getMvpView().onUpdatingStreamCompleted();
                }
            }

            @Override
            public void onTileStreamLoading() {
                if (getMvpView() != null) {
                    getMvpView().onUpdatingStreamInprogress();
                }
            }

            @Override
            public void onVideoStreamStarting(String streamID, AMPRotation rotation, Size platformVideoSize) {

                // Work is done only once the player knows the stream's info and a view is
                // attached. The codec name goes to the view, the frame is resized with the current
                // activity's display density, and the retry client is stopped because video is now
                // flowing; this pairs with mRetryClient.start() in onVideoStreamError.
                if (mPlayer.getStreamInfo(streamID) != null && getMvpView() != null) {
                    String codecName = mPlayer.getStreamInfo(streamID) != null ? mPlayer.getStreamInfo(streamID).getCodec() : "";
                    getMvpView().onCodecNameReceived(codecName);
                    // Uses the mStreamController field rather than any controller passed in, and
                    // needs ACCApplication.getCurrentActivity() to return an activity when this
                    // fires.
                    updateVideoFrame(mStreamController, ACCApplication.getCurrentActivity().getResources().getDisplayMetrics().density);
                    mRetryClient.stop();
                }
            }

            @Override
            public void onAudioStreamStarting(String streamID) {
                if (getMvpView() != null) {
                    getMvpView().onAudioStreamBegin();
                }
            }

            // No action is taken when the controller asks for a stream to be started or stopped;
            // these two callbacks exist only to satisfy the listener interface.
            @Override
            public void onShouldStartStream(AMPStream stream, long startTimeInMilis) {

            }

            @Override
            public void onShouldStopStream(AMPStream stream) {
            }

            @Override
            public void onImagePollUpdating(long timeStamp, Bitmap output) {
                if (getMvpView() != null) {
                    // Used on the image-polling path, where no player view is attached: each
                    // polled bitmap is scaled to the controller's screen size before the view
                    // draws it, together with its timestamp.
                    getMvpView().onImagePollUpdating(AMPUtil.getScaledBitmap(output, new SizeF(mStreamController.getScreenSize().x, mStreamController.getScreenSize().y)), timeStamp);
                }
            }

            @Override
            public void onStreamStatusUpdate(AMPPlayerStatus status) {
                if (getMvpView() != null) {
                    // The player's status is passed through unchanged, so the view alone decides
                    // how to show buffering, playing or stopped states.
                    getMvpView().onPlayerStatusUpdate(status);
                }
            }

            @Override
            public void onStreamTimeUpdate(long timestamp, long bufferedDuration, long mediaDuration) {
                // Time updates are dropped while hasVideoResized is false, that is before the
                // first updateVideoFrame and after stopStreaming, so the view never shows a
                // position for a frame it has not laid out.
                if (getMvpView() != null && hasVideoResized) {
                    getMvpView().onStreamTimeUpdate(timestamp, bufferedDuration, mediaDuration);
                }
            }

            // Maps the player's error to an error bundle with a numeric code for the view. A
            // response code of 0 means the error is classified by its custom code: 3 gives -2, 4
            // gives -9, and any other gives -3. Otherwise the HTTP-style code decides: a 404
            // becomes an InvalidResponseCodeException(404) bundled with -3, while a code not
            // listed, such as 500, becomes a plain Exception carrying the error's text with code
            // -1.
            @Override
            public void onVideoStreamError(String id, AMPError ampError) {

                AMPPlayerErrorBundle ampPlayerErrorBundle;
                int errorCode;
                if (ampError.getResponseCode() == 0) {
                    switch (ampError.getCustomCode()) {
                        case 3:
                            errorCode = -2;
                            break;
                        case 4:
                            errorCode = -9;
                            break;
                        default:
                            errorCode = -3;
                            break;
                    }
                    ampPlayerErrorBundle = new AMPPlayerErrorBundle(ampError, ampError.getLocalizedMessage(), errorCode);

                } else {
                    switch (ampError.getResponseCode()) {
                        case 415:
                            // ExoPlayer's InvalidResponseCodeException is built here with no
                            // message or headers, only to carry the status code and supply a
                            // localized message for the bundle; it is never thrown.
                            Exception mimeTypeException = new HttpDataSource.InvalidResponseCodeException(415, null, null);
                            ampPlayerErrorBundle = new AMPPlayerErrorBundle(mimeTypeException, mimeTypeException.getLocalizedMessage(), -2);
                            break;
                        case 401:
                            Exception unauthorized = new HttpDataSource.InvalidResponseCodeException(401, null, null);
                            ampPlayerErrorBundle = new AMPPlayerErrorBundle(unauthorized, unauthorized.getLocalizedMessage(), -3);
                            break;
                        case 403:
                            Exception forbinded = new HttpDataSource.InvalidResponseCodeException(403, null, null);
                            ampPlayerErrorBundle = new AMPPlayerErrorBundle(forbinded, forbinded.getLocalizedMessage(), -3);
                            break;
                        case 404:
                            Exception notfound = new HttpDataSource.InvalidResponseCodeException(404, null, null);
                            ampPlayerErrorBundle = new AMPPlayerErrorBundle(notfound, notfound.getLocalizedMessage(), -3);
                            break;
                        case 400:
                            Exception badrequest = new HttpDataSource.InvalidResponseCodeException(400, null, null);
                            ampPlayerErrorBundle = new AMPPlayerErrorBundle(badrequest, badrequest.getLocalizedMessage(), -3);
                            break;
                        // This one listed negative code maps to -4, with a plain Exception holding
                        // the error's text as its cause.
                        case -541478725:
                            Exception legacyCodec = new Exception(ampError.toString());
                            ampPlayerErrorBundle = new AMPPlayerErrorBundle(legacyCodec, legacyCodec.getLocalizedMessage(), -4);
                            break;
                        default:
                            errorCode = -1;
                            Exception otherError = new Exception(ampError.toString());
                            ampPlayerErrorBundle = new AMPPlayerErrorBundle(otherError, otherError.getLocalizedMessage(), errorCode);
                            break;
                    }
                }

                //Video Stream Retry reconnecting
                mRetryClient.start();

                if (getMvpView() != null) {
                    // The first argument is null on every path in this presenter that reports a
                    // stream error; the bundle carries both the cause and the code.
                    getMvpView().onStreamError(null, ampPlayerErrorBundle);
                }
            }


            @Override
            public void onAudioStreamError(String id, AMPError ampError) {
                // Audio failures do not start the retry client. Every one is reported as code -8
                // with no cause, so the view cannot tell audio errors apart.
                if (getMvpView() != null) {
                    getMvpView().onAudioStreamError(new AudioErrorBundle(-8, null));
                }
            }
        };
    }

    /**
     * Checks the camera's connection first and reports -3 with the connection's own message if it
     * is not connected. Otherwise the gateway, site and camera are looked up and the screen size
     * and density are read from the activity before the manifest request is made asynchronously.
     * The lambdas read mPlayer and mStreamController when they run, so the setup cleans whatever
     * player and controller are current at callback time, not at request time.
     */
    public void getStreamMPD(Activity activity, GidCamera gidCamera, AMPPlayerView textureView, Point snapshotSize) {
        ConnectionResult connectionResult = Util.getCameraConnectionStatus(gidCamera);
        if (connectionResult.status == ConnectionResult.Status.CONNECTED) {
            Gateway gateway = MainController.getInstance().getGateway(gidCamera);
            Site site = MainController.getInstance().getSite(gidCamera);
            Camera camera = MainController.getInstance().getCamera(gidCamera);
            String gatewayUrl = Util.computeBaseUrl(gateway, site);
            Point screenSize = DeviceUtil.getScreenSize(activity);
            Float screenDensity = DeviceUtil.getScreenDensity(activity);

            // On success the manifest string is parsed and the largest video size the device
            // supports caps the streams. On failure the snapshot size becomes the maximum video
            // size and the site's session token is passed to a manual provider.
            MainController.getInstance().getLiveStreamMPD(gateway, site, camera, manifestString -> setupLiveStreamWithMpd(
                    AMPUtil.parseMPD(manifestString),
                    mPlayer,
                    textureView,
                    mStreamController,
                    gatewayUrl,
                    screenSize,
                    screenDensity,
                    MainController.getInstance().getVideoDimenSupportedByDevice(),
                    camera,
                    snapshotSize), errorBundle -> setupLiveStreamWithoutMPD(
                    mPlayer,
                    textureView,
                    mStreamController,
                    new Size(snapshotSize.x, snapshotSize.y),
                    site.getSessionToken(),
                    camera,
                    gatewayUrl,
                    screenSize,
                    screenDensity));
        } else {
            if (getMvpView() != null) {
                // Reuses the error message from the connection check, always with code -3.
                getMvpView().onStreamError(null, new AMPPlayerErrorBundle(null, connectionResult.errorBundle.getErrorMessage(), -3));
            }
        }
    }

    /**
     * Cleans the old player and controller, then builds an MPD-based provider and picks one of
     * three outcomes in order. Image polling is used when the provider asks for a fallback and
     * JPEG polling is not disabled; otherwise an HDSM video pipeline is used if the device
     * supports the stream's dimensions; otherwise the view gets -9. When a fallback is requested
     * but JPEG polling is disabled, the code falls through to the dimension check.
     */
    public void setupLiveStreamWithMpd(MPDInfo mpdInfo, AMPPlayer ampPlayer, AMPPlayerView playerView, StreamController streamController, String gatewayUrl, Point screenSize, Float screenDensity, Size platformMaxVideoSize, Camera camera, Point snapshotSize) {
        if (ampPlayer != null) {
            ampPlayer.clean();
        }

        if (streamController != null) {
            streamController.clean();
        }

        mStreamProvider = new StreamProviderMPD(mpdInfo, platformMaxVideoSize);

        if (mStreamProvider.shouldFallbackToImagePolling() && !MainController.getInstance().getDisableJPEGPoll()) {

            // The image-polling player fetches frames through the socket client of the site's
            // selected gateway, and its controller is keyed by the camera GID and the site session
            // token. No player view is attached here; frames reach the view as bitmaps through
            // onImagePollUpdating.
            Site site = MainController.getInstance().getSite(camera.getGidCamera());
            mPlayer = new AMPPlayer(AMPPlayerMode.IMAGEPOLL, new AMPImageRepositoryImpl(MainController.getInstance().getGateway(site.getGatewaySelected()).getSocketClient()));
            mStreamController = new StreamControllerImagePolling(mPlayer, camera.getGidCamera().getCameraGid(), site.getSessionToken(), screenSize, Util.getStreamQuality());

            // Set before configLiveStream because updateVideoFrame, called from there, reads
            // getFullResolution to size the frame; the snapshot size stands in for the video's
            // full resolution on this path.
            mStreamController.setFullResolution(new Size(snapshotSize.x, snapshotSize.y));
            configLiveStream(mStreamProvider, mStreamController, mStreamControllerListener, screenDensity);
        } else if (mStreamProvider.isVideoDimenSupportedByDevice()) {
            mPlayer = new AMPPlayer(AMPPlayerMode.LIVE, null);
            // The live player renders straight into the given view, and the camera's perspective
            // setting is converted and applied to that view so the picture is projected the way
            // the camera is mounted.
            mPlayer.setPlayerView(playerView);

            mStreamController = new StreamControllerHDSM(mPlayer, gatewayUrl, screenSize, Util.getStreamQuality());
            playerView.updatePerspective(Util.getAMPCameraPerspective(camera.getCameraPerspective()));

            configLiveStream(mStreamProvider, mStreamController, mStreamControllerListener, screenDensity);
        } else {
            if (getMvpView() != null) {
                getMvpView().onStreamError(null, new AMPPlayerErrorBundle(null, "Video size not available", -9));
            }
        }
    }

    /**
     * The fallback when no manifest is available: an HDSM pipeline is built from a manual
     * provider, using the snapshot size as the maximum video size, the session token and the
     * camera id. The player, the controller and the view's perspective are set up before the
     * dimension check, so when the check fails the new objects stay in place and the view gets -9.
     */
    public void setupLiveStreamWithoutMPD(AMPPlayer ampPlayer, AMPPlayerView playerView, StreamController streamController, Size platformMaxVideoSize, String sessionToken, Camera camera, String gatewayUrl, Point screenSize, Float screenDensity) {

        if (ampPlayer != null) {
            ampPlayer.clean();
        }
        if (streamController != null) {
            streamController.clean();
        }

        mPlayer = new AMPPlayer(AMPPlayerMode.LIVE, null);
        mPlayer.setPlayerView(playerView);
        mStreamProvider = new StreamProviderManual(platformMaxVideoSize, sessionToken, camera.getCameraInfo().getId());
        mStreamController = new StreamControllerHDSM(mPlayer, gatewayUrl, screenSize, Util.getStreamQuality());
        playerView.updatePerspective(Util.getAMPCameraPerspective(camera.getCameraPerspective()));

        if (mStreamProvider.isVideoDimenSupportedByDevice()) {
            configLiveStream(mStreamProvider, mStreamController, mStreamControllerListener, screenDensity);
        } else {
            if (getMvpView() != null) {
                getMvpView().onStreamError(null, new AMPPlayerErrorBundle(null, "Video size not available", -9));
            }
        }
    }

    /**
     * The order matters: streams are handed to the controller first, the listener is then
     * attached, then updateVideoFrame sizes the view from the controller's screen size and full
     * resolution, and only then is the view told that the provider is ready.
     */
    public void configLiveStream(StreamProvider streamProvider, StreamController streamController, StreamControllerListener streamControllerListener, Float screenDensity) {
        streamController.setupStreams(streamProvider.getVideoStreams(), streamProvider.getAudioStreams(), streamProvider.getMaxResolution());
        streamController.setListener(streamControllerListener);
        updateVideoFrame(streamController, screenDensity);
        if (getMvpView() != null) {
            getMvpView().onStreamProviderReady(streamProvider);
        }
    }

    /**
     * Forwards the view's zoom scale, visible bounds and origin so the controller can follow the
     * user's pan and zoom; unlike startStreaming it does nothing before a controller exists.
     */
    public void handleStreamMatrixChanged(float scale, RectF viewMatrixBound, PointF origin, boolean isFocused) {
        if (mStreamController != null) {
            mStreamController.onViewMatrixUpdated(scale, viewMatrixBound, origin, null, isFocused);
        }
    }

    /**
     * Returns 0 when there is no player. getCurrentTime returns this value to the bounding-box
     * client.
     */
    public long getTimeMs() {
        return mPlayer != null ? mPlayer.getTimestamp() : 0;
    }

    /**
     * Passes the same view-matrix data as handleStreamMatrixChanged and needs mStreamController to
     * be set by a finished setup.
     */
    public void startStreaming(float scale, RectF viewBound, PointF origin, boolean isFocused) {
        mStreamController.onViewMatrixUpdated(scale, viewBound, origin, null, isFocused);
    }

    /**
     * Tears down the pipeline but keeps the objects referenced: the resize flag is reset, every
     * callback and message queued on the shared handler is removed, including any the retry client
     * posted to it, then the player stops video and audio, drops its streams and is cleaned, and
     * finally the controller is cleaned. Metadata streaming is not stopped here.
     */
    public void stopStreaming() {
        hasVideoResized = false;
        mHandler.removeCallbacksAndMessages(null);

        if (mPlayer != null) {
            mPlayer.stopAll(AMPOption.VIDEO_AND_AUDIO);
            mPlayer.removeAllStreams();
            mPlayer.clean();
        }
        if (mStreamController != null) {
            mStreamController.clean();
        }

    }

    public void startStreamingAudio() {
        // Starts every audio stream already known to the player; it has no effect on video and
        // needs mPlayer to be non-null.
        mPlayer.playAll(AMPOption.AUDIO);
    }

    public void stopStreamingAudio() {
        // The view is told the audio ended straight after the stop request, without waiting for
        // any confirmation from the player.
        mPlayer.stopAll(AMPOption.AUDIO);
        if (getMvpView() != null) {
            getMvpView().onAudioStreamEnd();
        }
    }

    //Digital Output
    public void checkDigitalOutputCapability(Site site, Camera camera) {
        if (site != null && camera != null) {
            Site.SiteStatus status = site.getStatus();
            if ((status != Site.SiteStatus.AUTHENTICATED && status != Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION) || site.getSessionToken() == null) {
                getMvpView().onDigitalOutputDisabled();
                getMvpView().onError("Failed to check D/O capability: Site is not connected", new ApiErrorBundle(null, "Site is not connected"));
                return;
            }
            // The camera is fetched again from the site, not read from the cached CameraInfo, so
            // the answer matches the server's current link info.
            MainController.getInstance().getCameraFromSite(site, camera.getGidCamera().getCameraGid(), cameraInfo -> {
                if (isViewAttached()) {
                    // A missing link map and an empty digital-output list are treated alike, so
                    // both disable the control.
                    if (cameraInfo.getLinkInfoMap() == null || cameraInfo.getLinkInfoMap().getDigitalOutputs().size() == 0) {
                        getMvpView().onDigitalOutputDisabled();
                    } else {
                        getMvpView().onDigitalOutputEnabled();
                    }
                }
            }, errorBundle -> {
                if (isViewAttached()) {
                    getMvpView().onDigitalOutputDisabled();
                    getMvpView().onError("Failed to check D/O capability: CameraGet failed: " + errorBundle.getErrorMessage(), new ApiErrorBundle(null, "CameraGet failed: " + errorBundle.getErrorMessage()));
                }

            });
        } else {
            getMvpView().onDigitalOutputDisabled();
            getMvpView().onError("Failed to check D/O capability: Site or camera is null", new ApiErrorBundle(null, "Site or camera is null"));
        }
    }

    /**
     * Works from the camera's cached CameraInfo and, if it lists digital outputs, asks
     * MainController to resolve those link infos into entities on the site. Each missing input
     * ends the call with its own failure message before any request is made.
     */
    public void getDigitalOutputEntityInfo(Site site, Camera camera) {

        if (camera == null || site == null) {
            getMvpView().onGetDigitalOutputEntityInfoFail(new ApiErrorBundle(null, "Camera or Site is null"));
            return;
        }

        CameraInfo cameraInfo = camera.getCameraInfo();

        if (cameraInfo == null) {
            getMvpView().onGetDigitalOutputEntityInfoFail(new ApiErrorBundle(null, "CameraInfo is null"));
            return;
        }

        if (cameraInfo.getLinkInfoMap() == null || cameraInfo.getLinkInfoMap().getDigitalOutputs().size() == 0) {
            getMvpView().onGetDigitalOutputEntityInfoFail(new ApiErrorBundle(null, "Empty digital outputs"));
            return;
        }

        MainController.getInstance().fetchEntitiesWithLinkInfos(
                site,
                cameraInfo.getLinkInfoMap().getDigitalOutputs(),
                response -> {
                    if (isViewAttached()) {
                        getMvpView().onGetDigitalOutputEntityInfoSuccess(response);
                    }
                },
                error -> {
                    if (isViewAttached()) {
                        getMvpView().onGetDigitalOutputEntityInfoFail(new SocketErrorBundle(error.getLocalizedMessage()));
                    }
                }
        );

    }

    /**
     * Sends a trigger through the site's selected gateway using its session token. doEntityName is
     * passed back in the failure callbacks so the view can say which output failed.
     */
    public void triggerDigitalOutput(Site site, String linkInfoId, String doEntityName) {
        if (site != null) {
            if (site.getGatewaySelected() == null || site.getSessionToken() == null) {
                getMvpView().onTriggerDigitalOutputFail(doEntityName, new ApiErrorBundle(null, "Trigger digital output failed: Session id or Gateway is offline"));
                return;
            }
            MainController.getInstance().triggerDigitalOutput(
                    site.getGatewaySelected(),
                    linkInfoId,
                    site.getSessionToken(),
                    response -> {
                        if (isViewAttached()) {
                            getMvpView().onTriggerDigitalOutputSuccess();
                        }
                    }, error -> {
                        if (isViewAttached()) {
                            // A SocketErrorBundle with code -11 goes to the permission-denied
                            // callback; every other socket error, and any error of another type,
                            // goes to the general failure callback.
                            if(error instanceof SocketErrorBundle) {
                                int errorCode = ((SocketErrorBundle) error).getErrorCode();
                                if(errorCode == -11) {
                                    getMvpView().onTriggerDigitalOutputFailPermissionDenied(doEntityName, error);
                                } else {
                                    getMvpView().onTriggerDigitalOutputFail(doEntityName, error);
                                }
                            } else {
                                getMvpView().onTriggerDigitalOutputFail(doEntityName, error);
                            }
                        }
                    }
            );
        } else {
            getMvpView().onTriggerDigitalOutputFail(doEntityName, new ApiErrorBundle(null, "Trigger digital output failed: Site is null"));
        }
    }

    //Intercom
    public void configIntercomPending(GidSite gidSite, GidCamera gidCamera) {
        ConnectionResult connectionResult = Util.getCameraConnectionStatus(gidCamera);
        boolean isCameraConnected = connectionResult.status == ConnectionResult.Status.CONNECTED;

        if (isCameraConnected) {
            MainController.getInstance().checkIntercomState(gidSite, gidCamera.getCameraGid(), intercomStateInfo -> {

                // A null response, result or state is reported as an unexpected payload before any
                // state comparison, which keeps the equals calls below from dereferencing null.
                if (intercomStateInfo == null || intercomStateInfo.getResult() == null || intercomStateInfo.getResult().state == null) {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomPendingFail(new ApiErrorBundle(null, "Intercom pending fail: unexpected payload"));
                    }
                    return;
                }


                if (intercomStateInfo.getResult().state.equals("Pending")) {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomPendingSuccess();
                    }
                } else if (intercomStateInfo.getResult().state.equals("Start")) {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomIncorrectState(new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.intercom_error_incorrect_state_already_answered)));
                    }
                } else if (intercomStateInfo.getResult().state.equals("End")) {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomIncorrectState(new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.intercom_error_incorrect_state_has_ended)));
                    }
                }
                else {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomPendingFail(new ApiErrorBundle(null, "Intercom pending fail: unknown state"));
                    }
                }

            }, errorBundle -> {
                if (getMvpView() != null) {
                    // The error bundle from the state request is discarded and replaced with a
                    // fixed message.
                    getMvpView().onIntercomPendingFail(new ApiErrorBundle(null, "Config intercom pending fail: Couldn't get intercom state"));
                }
            });
        } else {
            if (getMvpView() != null) {
                getMvpView().onIntercomPendingFail(connectionResult.errorBundle);
            }
        }
    }

    /**
     * Starts the intercom only when the server reports "Pending"; "Start" and "End" give the
     * incorrect-state messages, and anything else is a start failure. isStreamOnInSetting is not
     * used to make the call; it is handed back unchanged in the success callback.
     */
    public void configIntercomStarting(GidSite gidSite, GidCamera gidCamera, boolean isStreamOnInSetting) {
        ConnectionResult connectionResult = Util.getCameraConnectionStatus(gidCamera);
        boolean isCameraConnected = connectionResult.status == ConnectionResult.Status.CONNECTED;

        if (isCameraConnected) {
            MainController.getInstance().checkIntercomState(gidSite, gidCamera.getCameraGid(), intercomStateInfo -> {

                if (intercomStateInfo == null || intercomStateInfo.getResult() == null || intercomStateInfo.getResult().state == null) {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomStartFail(new ApiErrorBundle(null, "Intercom starting fail: unexpected payload"));
                    }
                    return;
                }

                if (intercomStateInfo.getResult().state.equals("Pending")) {
                    // The start request is issued only from inside the state-check callback, so it
                    // is made only after the server has reported "Pending".
                    MainController.getInstance().startIntercom(gidSite, gidCamera.getCameraGid(), new ResponseHandler.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            if (getMvpView() != null) {
                                getMvpView().onIntercomStartSuccess(isStreamOnInSetting);
                            }
                        }
                    }, errorBundle -> {
                        if (getMvpView() != null) {
                            getMvpView().onIntercomStartFail(errorBundle);
                        }
                    });
                } else if (intercomStateInfo.getResult().state.equals("Start")) {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomIncorrectState(new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.intercom_error_incorrect_state_already_answered)));
                    }
                } else if (intercomStateInfo.getResult().state.equals("End")) {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomIncorrectState(new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.intercom_error_incorrect_state_has_ended)));
                    }
                } else {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomStartFail(new ApiErrorBundle(null, "Intercom starting fail: unknown state"));
                    }
                }
            }, errorBundle -> {
                if (getMvpView() != null) {
                    // Unlike configIntercomPending, the original error bundle from the state
                    // request is passed through to the view.
                    getMvpView().onIntercomStartFail(errorBundle);
                }
            });
        } else {
            if (getMvpView() != null) {
                getMvpView().onIntercomStartFail(connectionResult.errorBundle);
            }

        }
    }

    /**
     * Ending does not check the intercom state first; once the camera is connected the end request
     * is sent straight away.
     */
    public void configIntercomEnding(GidSite gidSite, GidCamera gidCamera) {
        ConnectionResult connectionResult = Util.getCameraConnectionStatus(gidCamera);
        boolean isCameraConnected = connectionResult.status == ConnectionResult.Status.CONNECTED;

        if (isCameraConnected) {
            MainController.getInstance().endIntercom(gidSite, gidCamera.getCameraGid(), response -> {
                if (getMvpView() != null) {
                    getMvpView().onIntercomEndSuccess();
                }

            }, errorBundle -> {
                if (getMvpView() != null) {
                    getMvpView().onIntercomEndFail(errorBundle);
                }
            });
        } else {
            if (getMvpView() != null) {
                getMvpView().onIntercomEndFail(connectionResult.errorBundle);
            }
        }
    }

    /**
     * The entry point for a call opened from a push notification. The state decides the outcome:
     * "Pending" reports pending success, "Start" reports it was already answered, and "End" or any
     * unrecognized state is reported as a timeout.
     */
    public void configIntercomFromPushNotification(GidSite gidSite, GidCamera gidCamera) {

        ConnectionResult connectionResult = Util.getCameraConnectionStatus(gidCamera);
        boolean isCameraConnected = connectionResult.status == ConnectionResult.Status.CONNECTED;

        if (isCameraConnected) {
            MainController.getInstance().checkIntercomState(gidSite, gidCamera.getCameraGid(), intercomStateInfo -> {

                if (intercomStateInfo == null || intercomStateInfo.getResult() == null || intercomStateInfo.getResult().state == null) {
                    if (getMvpView() != null) {
                        getMvpView().onIntercomGetFail(new ApiErrorBundle(null, "IntercomGet state fail: unexpected payload"));
                    }
                    return;
                }

                // A switch on a String throws NullPointerException for a null value, so the null
                // checks above must stay before this switch.
                switch (intercomStateInfo.getResult().state) {
                    case "Start":
                        if (getMvpView() != null) {
                            getMvpView().onIntercomIncorrectState(new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.intercom_error_incorrect_state_already_answered)));
                        }
                        break;
                    case "Pending":
                        if (getMvpView() != null) {
                            getMvpView().onIntercomPendingSuccess();
                        }
                        break;
                    // "End" has no branch of its own and falls into default, so an ended call and
                    // an unknown state both reach onIntercomTimeout.
                    case "End":
                    default:
                        if (getMvpView() != null) {
                            getMvpView().onIntercomTimeout();
                        }
                        break;
                }
            }, errorBundle -> {
                if (getMvpView() != null) {
                    getMvpView().onIntercomGetFail(new ApiErrorBundle(null, "IntercomGet state fail: no response"));
                }
            });
        } else {
            if (getMvpView() != null) {
                getMvpView().onIntercomGetFail(connectionResult.errorBundle);
            }
        }
    }

    //Live Stream
    public void configLiveStreamStarting(GidCamera gidCamera) {
        ConnectionResult connectionResult = Util.getCameraConnectionStatus(gidCamera);
        boolean isCameraConnected = connectionResult.status == ConnectionResult.Status.CONNECTED;
        if (isCameraConnected) {
            if (getMvpView() != null) {
                getMvpView().onLiveStreamStartSuccess();
            }
        } else {
            if (getMvpView() != null) {
                getMvpView().onLiveStreamStartFail(connectionResult.errorBundle);
            }
        }
    }

    //AudioTalkDown (ADT) Capability
    public void checkAudioTalkDownCapability(Camera camera, ObtetraService socketClient) {

        if (camera != null && Util.isCameraConnected(camera.getGidCamera())) {
            MainController.getInstance().getAudioTalkdownStatus(camera.getGidCamera(), socketClient, codecs -> {
                if (codecs.contains(Constant.AudioContentType.MEDIA_TYPE_OPUS)) {
                    if (getMvpView() != null) {
                        getMvpView().onAudioTalkDownEnabled(Constant.AudioContentType.MEDIA_TYPE_OPUS);
                    }
                } else if (codecs.contains(Constant.AudioContentType.MEDIA_TYPE_PCMU)) {
                    if (getMvpView() != null) {
                        getMvpView().onAudioTalkDownEnabled(Constant.AudioContentType.MEDIA_TYPE_PCMU);
                    }
                } else {
                    if (getMvpView() != null) {
                        getMvpView().onAudioTalkDownDisabled(new ApiErrorBundle(null, "ADT unavailable: unknown codec"));
                    }
                }
            }, errorBundle -> {
                if (getMvpView() != null) {
                    getMvpView().onAudioTalkDownDisabled(errorBundle);
                }
            });

        } else {
            if (getMvpView() != null) {
                // The NullPointerException is only attached as the bundle's cause; it is not
                // thrown, and it is used whether the camera is null or simply not connected.
                getMvpView().onAudioTalkDownDisabled(new ApiErrorBundle(new NullPointerException(), "ADT unavailable: camera not connected"));
            }
        }
    }

    //MetaData
    public void checkVideoAnalyticsCapability(Camera camera, boolean isVideoAnalyticsEnable_InAppSetting) {
        if (camera == null || camera.getCameraInfo() == null) {
            if (getMvpView() != null) {
                getMvpView().onVideoAnalyticsUnavailable(new ApiErrorBundle(null, "Video analytics disabled: Camera or cameraInfo is null"));
            }
            return;
        }

        CameraInfo cameraInfo = camera.getCameraInfo();
        // The camera counts as supporting analytics when its analytics map says enabled or when it
        // has at least one linked video-analytic entry; the user setting and a non-fisheye lens
        // are required on top of that.
        boolean isCameraSupportVideoAnalytics = cameraInfo.getAnalyticsInfoMap().isAnalyticsEnable() || cameraInfo.getLinkInfoMap().getVideoAnalytic().size() != 0;
        boolean isVideoAnalyticsEnable = isCameraSupportVideoAnalytics && isVideoAnalyticsEnable_InAppSetting && !camera.isFishEye();

        if (isVideoAnalyticsEnable) {
            if (getMvpView() != null) {
                getMvpView().onVideoAnalyticsAvailable();
            }
        } else {
            // The message names both sides. For example, with the setting on, camera support
            // present and a fisheye lens, it reads "Video analytics disabled: enabled by user, not
            // supported on fisheye", because the fisheye text replaces the camera-setting text.
            String appSetting = isVideoAnalyticsEnable_InAppSetting ? "enabled by user" : "disabled by user";
            String cameraSetting = isCameraSupportVideoAnalytics ? "enabled in camera setting" : "disabled in camera setting";
            if (camera.isFishEye()) {
                cameraSetting = "not supported on fisheye";
            }
            if (getMvpView() != null) {
                getMvpView().onVideoAnalyticsUnavailable(new ApiErrorBundle(null, "Video analytics disabled: " + appSetting + ", " + cameraSetting));
            }
        }
    }

    /**
     * Gated by the stored flag, not by a fresh capability check. When enabled, the view is told
     * metadata is starting before the bounding-box stream is requested, so the view is ready
     * before boxes arrive.
     */
    public void startStreamingMetaData() {
        if (isVideoAnalyticsEnabled) {
            if (getMvpView() != null) {
                getMvpView().onMetaDataStart();
            }

            mBoundingBoxClient.startStreamingBoundingBoxes(0, 0);

        } else {
            if (getMvpView() != null) {
                getMvpView().onMetaDataError(new ApiErrorBundle(null, "Failed to start streaming metadata: Video Analytics disabled"));
            }
        }

    }

    public void stopStreamingMetaData() {
        // Stops the bounding-box stream regardless of whether it was started, and is not called by
        // stopStreaming.
        mBoundingBoxClient.stopStreamingBoundingBoxes(true, true);
    }

    /**
     * The only writer of isVideoAnalyticsEnabled; startStreamingMetaData reads it.
     */
    public void setIsVideoAnalyticsEnable(boolean isVideoAnalyticsEnable) {
        this.isVideoAnalyticsEnabled = isVideoAnalyticsEnable;
    }

    /**
     * Empties the whole cache in one step rather than evicting single entries, so after a clear
     * every lookup starts from an empty map.
     */
    public void updateMetadataCacheOnBuffer() {
        if (mMetadataCache.size() > METADATA_CACHE_UPDATE_THRESHOLD) {
            mMetadataCache.clear();
        }
    }

    @Override
    public void onError(ApiErrorBundle apiErrorBundle) {
        if (isViewAttached()) {
            getMvpView().onMetaDataError(apiErrorBundle);
        }
    }

    @Override
    public long getCurrentTime(GidCamera gidCamera) {
        return getTimeMs();
    }

    @Override
    public void displayBoundingBoxes(GidCamera gidCamera, BoundingBoxes currentBounding) {
        if (isViewAttached()) {
            getMvpView().onMetaDataReceived(currentBounding.getBoxesTypePerson(), currentBounding.getBoxesTypeVehicle());
        }
    }

    //PTZ
    private BoundingBoxClient mBoundingBoxClient;
    /**
     * Baseline for the continuous-move threshold in ptzMoveContinuous. Starting at (0, 0) means
     * the first manual move must reach 0.1 before anything is sent.
     */
    private PointF mPreviousPTZContinuousMovementRequestValue = new PointF();
    /**
     * Started by every video stream error and stopped by onVideoStreamStarting; it shares
     * mHandler, so stopStreaming's handler clear also drops its queued work.
     */
    private SingleCameraRetryClient mRetryClient;
    /**
     * Holds the id last started successfully, tour or pattern, and is written only while a view is
     * attached. Stop callbacks report this value; before any start it is 0.
     */
    private int mPTZTourCurrentId;
    /**
     * Set true by updateVideoFrame and false by the constructor and stopStreaming; it gates
     * onStreamTimeUpdate.
     */
    private boolean hasVideoResized;

    /**
     * Reports the camera's PTZ features to the view. gateway is dereferenced without a null check,
     * so it must be non-null. PTZ counts as supported only with a socket client, PTZ info and the
     * control flag; presets fall back to an empty list, and movement type is chosen in the order
     * continuous, relative, none.
     */
    public void checkPTZCapability(Gateway gateway, Camera camera) {

        if (camera == null || camera.getCameraInfo() == null) {
            if (isViewAttached()) {
                getMvpView().onPTZNotSupported(new ApiErrorBundle(null, "Check PTZCapability failed: SocketClient, camera or cameraInfo is null"));
            }
            return;
        }

        if (gateway.getSocketClient() != null && camera.getCameraInfo().getPTZInfo() != null && camera.getCameraInfo().getPtzInfoMap().isPTZControlSupported()) {
            PTZInfo ptzInfo = camera.getCameraInfo().getPTZInfo();
            ArrayList presetInfoArrayList;
            if (camera.getCameraInfo().getPtzInfoMap().isPresetSupported() && camera.getCameraInfo().getPTZInfo().getPresets() != null) {
                presetInfoArrayList = camera.getCameraInfo().getPTZInfo().getPresets();
            } else {
                presetInfoArrayList = new ArrayList<>();
            }
            PTZManualControlView.MovementSupportType movementSupportType;
            if (camera.getCameraInfo().getPtzInfoMap().isPTZContinuous()) {
                movementSupportType = PTZManualControlView.MovementSupportType.CONTINUOUS;
            } else if (camera.getCameraInfo().getPtzInfoMap().isPTZRelative()) {
                movementSupportType = PTZManualControlView.MovementSupportType.RELATIVE;
            } else {
                movementSupportType = PTZManualControlView.MovementSupportType.NONE;
            }

            // Locking is available over WebRTC or when the socket client's version is at least
            // VERSION_6_14_4. The comparison uses enum ordinals, so it relies on
            // WebEndpointVersion constants being declared from oldest to newest.
            boolean isPTZLockSupported = gateway.getConnectiontype() == Gateway.ConnectionType.WEBRTC || Constant.WebEndpointVersion.VERSION_6_14_4.ordinal() <= gateway.getSocketClient().getVersion().ordinal();
            // The lock counts as this user's only when locking is supported, the camera is locked,
            // and the lock session stored on the camera compares equal to the one in the PTZ info.
            boolean isSessionIsAlreadyLockedByUser = isPTZLockSupported &&
                    ptzInfo.isPTZLocked()
                    && camera.getPTZLockSession() != null
                    && camera.getPTZLockSession().compareTo(ptzInfo.getPTZLockSession()) == 0;

            // Tours take priority over patterns. The fourth argument tells the view which list it
            // got: false for tours or the empty list, true for patterns.
            if (camera.getCameraInfo().getPtzInfoMap().isToursSupported() && camera.getCameraInfo().getPTZInfo().getTours() != null) {
                if (isViewAttached()) {
                    getMvpView().onPTZSupported(presetInfoArrayList,
                            ptzInfo.getTours(),
                            movementSupportType,
                            false, ptzInfo.isPTZLocked(),
                            isPTZLockSupported,
                            isSessionIsAlreadyLockedByUser);
                }
            } else if (camera.getCameraInfo().getPtzInfoMap().isPatternsSupported() && camera.getCameraInfo().getPTZInfo().getPatterns() != null) {
                if (isViewAttached()) {
                    getMvpView().onPTZSupported(presetInfoArrayList,
                            ptzInfo.getPatterns(),
                            movementSupportType,
                            true, ptzInfo.isPTZLocked(),
                            isPTZLockSupported,
                            isSessionIsAlreadyLockedByUser);
                }
            } else {
                if (isViewAttached()) {
                    getMvpView().onPTZSupported(presetInfoArrayList,
                            new ArrayList<>(),
                            movementSupportType,
                            false, ptzInfo.isPTZLocked(),
                            isPTZLockSupported,
                            isSessionIsAlreadyLockedByUser);
                }
            }
        } else {
            if (isViewAttached()) {
                getMvpView().onPTZNotSupported(new ApiErrorBundle(null, "PTZ not supported"));
            }
        }

    }

    /**
     * Like the other PTZ commands, it checks in turn for null arguments, an authenticated site, a
     * socket client with PTZ control support and camera info, and reports a distinct message for
     * each failed stage before sending anything.
     */
    public void ptzPresetActivate(Gateway gateway, Site site, Camera camera, int presetId) {
        if (gateway == null || site == null || camera == null) {
            if (isViewAttached()) {
                getMvpView().onActivatePTZPresetFail(new ApiErrorBundle(null, "Activate PTZPreset failed: Gateway, Site or Camera is null"));
            }
        } else {
            if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus() || Site.SiteStatus.AUTHENTICATED == site.getStatus()) {
                if (gateway.getSocketClient() != null && Util.isPTZControlSupported(gateway) && camera.getCameraInfo() != null) {
                    MainController.getInstance().activatePTZPreset(camera.getCameraInfo().getId(), presetId, site.getSessionToken(), gateway.getSocketClient(), activatePTZPresetResponse -> {
                        if (isViewAttached()) {
                            getMvpView().onActivatePTZPresetSuccess(presetId);
                        }
                    }, errorBundle -> {
                        if (isViewAttached()) {
                            getMvpView().onActivatePTZPresetFail(errorBundle);
                        }
                    });


                } else {
                    if (isViewAttached()) {
                        getMvpView().onActivatePTZPresetFail(new ApiErrorBundle(null, "Activate PTZPreset failed: Invalid gateway/socketClient/camera info"));
                    }
                }
            } else {
                if (isViewAttached()) {
                    getMvpView().onActivatePTZPresetFail(new ApiErrorBundle(null, "Activate PTZPreset failed: Site not connected"));
                }
            }
        }
    }

    public void ptzTourStart(Gateway gateway, Site site, Camera camera, int tourId) {
        if (gateway == null || site == null || camera == null) {
            if (isViewAttached()) {
                getMvpView().onStartPTZTourFail(new ApiErrorBundle(null, "Start PTZTour failed: Gateway, Site or Camera is null"));
            }
        } else {
            if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus() || Site.SiteStatus.AUTHENTICATED == site.getStatus()) {
                if (gateway.getSocketClient() != null && Util.isPTZControlSupported(gateway) && camera.getCameraInfo() != null) {

                    // Tours are tried first; a camera that supports only patterns gets the same id
                    // passed as a pattern id, and the boolean in the success callback tells the
                    // view which kind started.
                    if (camera.getCameraInfo().getPtzInfoMap().isToursSupported()) {
                        MainController.getInstance().startPTZTour(camera.getCameraInfo().getId(), tourId, site.getSessionToken(), gateway.getSocketClient(), startPTZTourResponse -> {
                            if (isViewAttached()) {
                                getMvpView().onStartPTZTourSuccess(tourId, false);
                                // The current id is recorded only inside the attached-view check,
                                // so a start that succeeds after the view detached leaves the
                                // previous id in place.
                                mPTZTourCurrentId = tourId;
                            }
                        }, errorBundle -> {
                            if (isViewAttached()) {
                                getMvpView().onStartPTZTourFail(errorBundle);
                            }
                        });
                    } else if (camera.getCameraInfo().getPtzInfoMap().isPatternsSupported()) {

                        MainController.getInstance().startPTZPattern(camera.getCameraInfo().getId(), tourId, site.getSessionToken(), gateway.getSocketClient(), startPTZPatternResponse -> {
                            if (isViewAttached()) {
                                getMvpView().onStartPTZTourSuccess(tourId, true);
                                mPTZTourCurrentId = tourId;

                            }
                        }, errorBundle -> {
                            if (isViewAttached()) {
                                getMvpView().onStartPTZTourFail(errorBundle);
                            }

                        });
                    } else {
                        if (isViewAttached()) {
                            getMvpView().onStartPTZTourFail(new ApiErrorBundle(null, "Start PTZTour failed: None of PTZTour or PTZPattern is supported"));
                        }
                    }

                } else {
                    if (isViewAttached()) {
                        getMvpView().onStartPTZTourFail(new ApiErrorBundle(null, "Start PTZTour failed: Invalid gateway/socketClient/camera info"));
                    }
                }
            } else {
                if (isViewAttached()) {
                    getMvpView().onStartPTZTourFail(new ApiErrorBundle(null, "Start PTZTour failed: Site not connected"));
                }
            }
        }

    }

    /**
     * Stops whichever of tour or pattern the camera supports, choosing with the same priority as
     * ptzTourStart. The id reported on success is mPTZTourCurrentId, not one read back from the
     * camera.
     */
    public void ptzTourStop(Gateway gateway, Site site, Camera camera) {
        if (gateway == null || site == null || camera == null) {
            if (isViewAttached()) {
                getMvpView().onStopPTZTourFail(new ApiErrorBundle(null, "Stop PTZTour failed: Gateway, Site or Camera is null"));
            }
        } else {
            if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus() || Site.SiteStatus.AUTHENTICATED == site.getStatus()) {
                if (gateway.getSocketClient() != null && Util.isPTZControlSupported(gateway) && camera.getCameraInfo() != null) {
                    if (camera.getCameraInfo().getPtzInfoMap().isToursSupported()) {
                        MainController.getInstance().stopPTZTour(camera.getCameraInfo().getId(), site.getSessionToken(), gateway.getSocketClient(), stopPTZTourResponse -> {
                            if (isViewAttached()) {
                                getMvpView().onStopPTZTourSuccess(mPTZTourCurrentId, false);
                            }
                        }, errorBundle -> {
                            if (isViewAttached()) {
                                getMvpView().onStopPTZTourFail(errorBundle);
                            }
                        });

                    } else if (camera.getCameraInfo().getPtzInfoMap().isPatternsSupported()) {
                        MainController.getInstance().stopPTZPattern(camera.getCameraInfo().getId(), site.getSessionToken(), gateway.getSocketClient(), stopPTZPatternResponse -> {
                            if (isViewAttached()) {
                                getMvpView().onStopPTZTourSuccess(mPTZTourCurrentId, true);

                            }
                        }, errorBundle -> {
                            if (isViewAttached()) {
                                getMvpView().onStopPTZTourFail(errorBundle);
                            }
                        });

                    } else {
                        if (isViewAttached()) {
                            getMvpView().onStartPTZTourFail(new ApiErrorBundle(null, "Stop PTZTour failed: None of PTZTour or PTZPattern is supported"));
                        }
                    }

                } else {
                    if (isViewAttached()) {
                        getMvpView().onStopPTZTourFail(new ApiErrorBundle(null, "Stop PTZTour failed: Invalid gateway/socketClient/camera info"));
                    }
                }
            } else {
                if (isViewAttached()) {
                    getMvpView().onStopPTZTourFail(new ApiErrorBundle(null, "Stop PTZTour failed: Site not connected"));
                }
            }
        }

    }

    /**
     * Locking takes two requests: after the lock succeeds, the camera is fetched again to read the
     * new lock session id, which is what the view receives. If that second fetch fails, the view
     * gets a lock failure even though the lock request itself succeeded.
     */
    public void ptzLock(Gateway gateway, Site site, Camera camera) {
        if (gateway == null || site == null || camera == null) {
            if (isViewAttached()) {
                getMvpView().onLockPTZFail(new ApiErrorBundle(null, "Lock PTZ failed: Gateway, Site or Camera is null"));
            }
        } else {
            if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus() || Site.SiteStatus.AUTHENTICATED == site.getStatus()) {
                if (gateway.getSocketClient() != null && Util.isPTZControlSupported(gateway) && camera.getCameraInfo() != null) {
                    MainController.getInstance().lockPTZ(
                            camera.getCameraInfo().getId(),
                            site.getSessionToken(),
                            gateway.getSocketClient(),
                            lockPTZResponse -> {
                                //get ptzlocksessionid
                                MainController.getInstance().getCameraFromSite(
                                        site,
                                        camera.getCameraInfo().getId(),
                                        cameraInfo -> {
                                            if (isViewAttached()) {
                                                getMvpView().onLockPTZSuccess(cameraInfo.getPTZInfo().getPTZLockSession());
                                            }

                                        },
                                        errorBundle -> {
                                            if (isViewAttached()) {
                                                getMvpView().onLockPTZFail(new ApiErrorBundle(null, "lock ptz failed: get cameraInfo failed"));
                                            }
                                        });
                            }, errorBundle -> {
                                if (isViewAttached()) {
                                    getMvpView().onLockPTZFail(errorBundle);
                                }

                            });
                } else {
                    if (isViewAttached()) {
                        getMvpView().onLockPTZFail(new ApiErrorBundle(null, "Lock PTZ failed: Invalid gateway/socketClient/camera info"));
                    }

                }
            } else {
                if (isViewAttached()) {
                    getMvpView().onLockPTZFail(new ApiErrorBundle(null, "Lock PTZ failed: Site not connected"));
                }
            }
        }

    }

    /**
     * Mirrors ptzLock's guard checks but sends a single unlock request and passes no session data
     * back; the failure messages reuse the lock wording.
     */
    public void ptzUnlock(Gateway gateway, Site site, Camera camera) {
        if (gateway == null || site == null || camera == null) {
            if (isViewAttached()) {
                getMvpView().onUnlockPTZFail(new ApiErrorBundle(null, "Lock PTZ failed: Gateway, Site or Camera is null"));
            }
        } else {
            if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus() || Site.SiteStatus.AUTHENTICATED == site.getStatus()) {
                if (gateway.getSocketClient() != null && Util.isPTZControlSupported(gateway) && camera.getCameraInfo() != null) {

                    MainController.getInstance().unlockPTZ(camera.getCameraInfo().getId(), site.getSessionToken(), gateway.getSocketClient(), unlockPTZResponse -> {

                        if (isViewAttached()) {
                            getMvpView().onUnlockPTZSuccess();
                        }

                    }, errorBundle -> {
                        if (isViewAttached()) {
                            getMvpView().onUnlockPTZFail(errorBundle);
                        }

                    });
                } else {
                    if (isViewAttached()) {
                        getMvpView().onUnlockPTZFail(new ApiErrorBundle(null, "Lock PTZ failed: Invalid gateway/socketClient/camera info"));
                    }
                }
            } else {
                if (isViewAttached()) {
                    getMvpView().onUnlockPTZFail(new ApiErrorBundle(null, "Lock PTZ failed: Site not connected"));
                }
            }
        }

    }

    /**
     * Zooms fully out either by a continuous START with pan 0, tilt 0 and zoom -1, sent as a
     * programmed zoom so the manual-move throttle is skipped, or, for cameras without continuous
     * moves, by a field-of-view move with an ROI from -100 to 100 on both axes and a 1 by 1 panel.
     */
    public void ptzZoomoutFully(Gateway gateway, Site site, Camera camera) {
        if (gateway == null || site == null || camera == null) {
            if (isViewAttached()) {
                getMvpView().onContinuousMovePTZFail(new ApiErrorBundle(null, "PTZ ZoomOut fully failed: Gateway, Site or Camera is null"), true);
            }
        } else {
            if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus() || Site.SiteStatus.AUTHENTICATED == site.getStatus()) {
                if (gateway.getSocketClient() != null && Util.isPTZControlSupported(gateway) && camera.getCameraInfo() != null) {
                    if (camera.getCameraInfo() != null && camera.getCameraInfo().getPtzInfoMap() != null) {
                        if (camera.getCameraInfo().getPtzInfoMap().isPTZContinuous()) {
                            PTZContinuous ptzContinuous = new PTZContinuous(0, 0, -1, "START");
                            ptzMoveContinuous(gateway, site, camera, ptzContinuous, true);
                        } else {
                            // Because this ROI is non-null, ptzMoveToFieldOfView treats the
                            // request as an ROI move, so its results arrive through the tap-to-ROI
                            // callbacks rather than the continuous-move ones.
                            PTZROI ptzroi = new PTZROI(-100, -100, 100, 100);
                            PTZImagePanelSize ptzImagePanelSize = new PTZImagePanelSize(1, 1);
                            PTZFieldOfView ptzFieldOfView = new PTZFieldOfView(ptzImagePanelSize, ptzroi, null);
                            ptzMoveToFieldOfView(gateway, site, camera, ptzFieldOfView);
                        }
                    } else {
                        if (isViewAttached()) {
                            getMvpView().onContinuousMovePTZFail(new ApiErrorBundle(null, "PTZ ZoomOut fully failed: camera info or ptzinfo map is null"), true);
                        }
                    }
                } else {
                    if (isViewAttached()) {
                        getMvpView().onContinuousMovePTZFail(new ApiErrorBundle(null, "PTZ ZoomOut fully failed: Invalid gateway/socketClient/camera info"), true);
                    }
                }
            } else {
                if (isViewAttached()) {
                    getMvpView().onContinuousMovePTZFail(new ApiErrorBundle(null, "PTZ ZoomOut fully failed: Site not connected"), true);
                }
            }
        }
    }

    /**
     * Sends a continuous pan, tilt and zoom request. A programmed zoom is sent at once; a manual
     * move passes through the distance throttle below. Failures before any request use
     * isProgrammedZoom so the view can tell which kind of move failed.
     */
    public void ptzMoveContinuous(Gateway gateway, Site site, Camera camera, PTZContinuous ptzContinuous, boolean isProgrammedZoom) {
        if (gateway == null || site == null || camera == null) {
            if (isViewAttached()) {
                getMvpView().onContinuousMovePTZFail(new ApiErrorBundle(null, "PTZ Zoom failed: Gateway, Site or Camera is null"), isProgrammedZoom);
            }
        } else {
            if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus() || Site.SiteStatus.AUTHENTICATED == site.getStatus()) {
                if (gateway.getSocketClient() != null && Util.isPTZControlSupported(gateway) && camera.getCameraInfo() != null) {
                    if (isProgrammedZoom) {
                        MainController.getInstance().movePTZContinuous(camera.getCameraInfo().getId(), site.getSessionToken(), gateway.getSocketClient(), ptzContinuous, ptzContinuousResponse -> {
                            if (isViewAttached()) {
                                getMvpView().onContinuousMovePTZSuccess(ptzContinuous, isProgrammedZoom);
                            }
                        }, errorBundle -> {
                            if (isViewAttached()) {
                                getMvpView().onContinuousMovePTZFail(errorBundle, isProgrammedZoom);
                            }
                        });
                    } else {
                        //Check threshold
                        float pan = (float) ptzContinuous.panAmount;
                        float tilt = (float) ptzContinuous.tiltAmount;
                        // The baseline is the last (pan, tilt) actually sent, not the last one
                        // requested, so small steps that were dropped add up until their total
                        // reaches the threshold.
                        PointF prevView = mPreviousPTZContinuousMovementRequestValue;
                        PointF ptzAmount = new PointF(pan - prevView.x, tilt - prevView.y);

                        // Manual moves are throttled. A request goes out only when the (pan, tilt)
                        // vector lies at least 0.1 from the last sent one, which is 10 after
                        // scaling, or when it is a stop. From (0.25, 0), a new (0.32, 0) gives 7
                        // and is dropped with no view callback; (0.40, 0) or (-0.25, 0) is sent.
                        // Zoom is not part of the vector, so a zoom-only change with pan and tilt
                        // unchanged is dropped here.
                        float diff = (float) Util.getDiagonal(ptzAmount) * 100;

                        if (diff >= 10 || "STOP".equals(ptzContinuous.action)) {
                            // The baseline moves before the response arrives, so a request that
                            // later fails still becomes the new reference, and a STOP resets it to
                            // whatever pan and tilt the STOP carries.
                            mPreviousPTZContinuousMovementRequestValue = new PointF(pan, tilt);
                            MainController.getInstance().movePTZContinuous(camera.getCameraInfo().getId(), site.getSessionToken(), gateway.getSocketClient(), ptzContinuous, ptzContinuousResponse -> {
                                if (isViewAttached()) {
                                    getMvpView().onContinuousMovePTZSuccess(ptzContinuous, isProgrammedZoom);
                                }
                            }, errorBundle -> {
                                if (isViewAttached()) {
                                    getMvpView().onContinuousMovePTZFail(errorBundle, isProgrammedZoom);
                                }
                            });
                        }
                    }
                } else {
                    if (isViewAttached()) {
                        getMvpView().onContinuousMovePTZFail(new ApiErrorBundle(null, "PTZ Zoom failed: Invalid gateway/socketClient/camera info"), isProgrammedZoom);
                    }
                }
            } else {
                if (isViewAttached()) {
                    getMvpView().onContinuousMovePTZFail(new ApiErrorBundle(null, "PTZ Zoom failed: Site not connected"), isProgrammedZoom);
                }
            }
        }
    }

    /**
     * A null ROI marks a tap-to-focus request and a non-null ROI a region move; that one test
     * decides which pair of view callbacks every outcome below uses.
     */
    public void ptzMoveToFieldOfView(Gateway gateway, Site site, Camera camera, PTZFieldOfView ptzFieldOfView) {
        boolean isTapToFocus = ptzFieldOfView.ROI == null;
        if (gateway == null || site == null || camera == null) {
            if (isViewAttached()) {
                if (isTapToFocus) {
                    getMvpView().onTapToFocusFail(new ApiErrorBundle(null, "PTZ Tap to focus failed: Gateway, Site or Camera is null"));
                } else {
                    getMvpView().onTapToROIFail(new ApiErrorBundle(null, "PTZ ROI to focus failed: Gateway, Site or Camera is null"));
                }
            }
        } else {
            if (Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus() || Site.SiteStatus.AUTHENTICATED == site.getStatus()) {
                if (gateway.getSocketClient() != null && Util.isPTZControlSupported(gateway) && camera.getCameraInfo() != null) {
                    // The whole field of view, panel size, ROI and any tap point, is forwarded
                    // unchanged; the presenter does no coordinate conversion of its own.
                    MainController.getInstance().movePTZMoveToField(camera.getCameraInfo().getId(), site.getSessionToken(), gateway.getSocketClient(), ptzFieldOfView, ptzMoveToFieldResponse -> {
                        if (isViewAttached()) {
                            if (isTapToFocus) {
                                getMvpView().onTapToFocusSuccess();
                            } else {
                                getMvpView().onTapToROISuccess();
                            }


                        }
                    }, errorBundle -> {
                        if (isViewAttached()) {
                            if (isTapToFocus) {
                                getMvpView().onTapToFocusFail(errorBundle);
                            } else {
                                getMvpView().onTapToROIFail(errorBundle);
                            }

                        }
                    });
                } else {
                    if (isViewAttached()) {
                        if (isTapToFocus) {
                            getMvpView().onTapToFocusFail(new ApiErrorBundle(null, "PTZ Tap to focus failed: Invalid gateway/socketClient/camera info"));
                        } else {
                            getMvpView().onTapToROIFail(new ApiErrorBundle(null, "PTZ ROI to focus failed: Invalid gateway/socketClient/camera info"));
                        }

                    }
                }
            } else {
                if (isViewAttached()) {
                    if (isTapToFocus) {
                        getMvpView().onTapToFocusFail(new ApiErrorBundle(null, "PTZ Tap to focus failed: Site not connected"));
                    } else {
                        getMvpView().onTapToROIFail(new ApiErrorBundle(null, "PTZ ROI to focus failed: Site not connected"));
                    }
                }
            }
        }
    }


    //FishEye
    public void enableFisheyeHdsm() {
        // Needs a controller from a finished setup, since mStreamController is dereferenced
        // without a null check.
        mStreamController.setFishEye(true);
    }

    //Utils
    private void updateVideoFrame(StreamController streamController, Float screenDensity) {

        SizeF scaledSize = Util.getScaledSizeWithContainer(
                new SizeF(streamController.getScreenSize().x, streamController.getScreenSize().y),
                new SizeF(streamController.getFullResolution().getWidth(), streamController.getFullResolution().getHeight()));
        streamController.setScreenDensity(screenDensity);
        streamController.setScaledVideoSize(new PointF(scaledSize.getWidth(), scaledSize.getHeight()));
        // The scaled sizes are cast to int, which truncates, so a width of 607.9 becomes 607
        // pixels in the layout params.
        ConstraintLayout.LayoutParams layoutParams = Util.getLayoutParamsCenterInParent((int) scaledSize.getWidth(), (int) scaledSize.getHeight());
        int topbarHeight = Util.getStatusBarSize(MainController.getInstance().getApplicationContext());
        float imageWidth = (float) layoutParams.width / streamController.getScreenSize().x;
        // Only the height fraction subtracts the status bar, because the bar takes vertical space;
        // the width fraction is taken against the full screen width.
        float imageHeight = (float) layoutParams.height / (streamController.getScreenSize().y - topbarHeight);
        // Set before the view is notified, and whether or not a view is attached, so stream time
        // updates flow from now on.
        hasVideoResized = true;
        if (getMvpView() != null) {
            getMvpView().onShouldUpdatePlayerFrame(layoutParams, imageWidth, imageHeight);
        }
    }

}
