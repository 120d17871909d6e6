/*
 * Captures 48 kHz mono 16-bit microphone audio and sends it to a camera, either as Opus frames or
 * as 8 kHz PCMU, over an HTTPS output stream or a WebRTC data channel client. startRecording
 * checks the recorder, takes audio focus, may start Bluetooth SCO, and launches a background
 * thread that reads, encodes and sends until isRecording turns false. stopRecording clears that
 * flag, stops the recorder and undoes focus, SCO and level updates. The recorder thread overwrites
 * shared LevelMeterState objects, and a Handler pushes the normalized levels to the listener every
 * 25 ms. Errors are posted to the default EventBus as AudioErrorBundle objects.
 */
package com.obtetra.acc_mobile.commons.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.exception.AudioErrorBundle;
import com.obtetra.acc_mobile.networks.ApiClient;
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;

public class AudioRecordManager {

    private static final String AUDIO_RECORDER_THREAD_NAME = "AudioRecorder Thread";
    /**
     * Level meter refresh period in milliseconds, used as the postDelayed delay, so the listener
     * gets about 40 updates per second.
     */
    private static final int AUDIO_LEVEL_INTERVAL = 25;
    /**
     * Milliseconds of audio that computeBufferSize uses as the lower bound for one read buffer.
     */
    private static final double AUDIO_FORMAT_DURATION = 60.0;
    private static final int AUDIO_FORMAT_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT_ENCODING = AudioFormat.ENCODING_PCM_16BIT ;
    private static final int AUDIO_FORMAT_DATA_SIZE = 2; // 16BIT / 8
    /**
     * Multiplier from one read buffer to the AudioRecord's internal buffer, so the recorder can
     * hold four reads' worth of audio while the thread is busy encoding and sending.
     */
    private static final int NUMBER_OF_RECORDED_BUFFER = 4;
    private static final int AUDIO_FORMAT_FREQUENCY_IN = 48000;
    public static final String TAG = "AudioRecordManager";
    private AudioRecordListener mAudioRecordListener;
    private Context mContext;
    private AudioManager mAudioManager;
    private Handler mLevelMeterHandler;
    private Runnable mLevelMeterHandlerEvent;
    private AudioRecord mAudioRecord;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    /**
     * Shared with the recorder thread: set true before the thread starts and cleared in
     * stopRecording, which ends the thread's loop at its next check.
     */
    private boolean isRecording;
    /**
     * Seeded from the A2DP state and then updated by Bluetooth broadcasts; it is only read when a
     * recording starts, to decide whether to start SCO.
     */
    private boolean isBlueToothHeadsetReady;
    /**
     * Both level objects are overwritten in place by computeLevelMeter for each processed buffer;
     * only mLevelsNormalized is passed to the listener.
     */
    private LevelMeterState mLevelsDecibel;
    private LevelMeterState mLevelsNormalized;
    private Thread mRecorderThread;
    /**
     * Reused by every G711 recording: the 48 kHz PCM16 read buffer, its 8 kHz PCM16 downsampled
     * copy for the level meter, and the 8 kHz PCMU output, which is half that size because it uses
     * one byte per sample.
     */
    private byte[] mBuffer48kPcm16;
    private byte[] mBuffer8kPcm16;
    private byte[] mBuffer8kPcmu;
    private AudioConverter mAudioConverter;
    private LogUtils mLogger;
    private BroadcastReceiver mBlueToothBroadcastReceiver;
    private EventBus mEventBus;

    public AudioRecordManager(Context context, AudioConverter converter, AudioManager audioManager) {
        mContext = context;
        mAudioConverter = converter;
        this.mAudioManager = audioManager;
        // Assigned before initializeAudioRecord runs, because a failed recorder setup posts its
        // error through this bus.
        this.mEventBus = EventBus.getDefault();
        mLogger = LogUtils.getLogger(getClass());
        // The result also sizes both 8 kHz buffers below, so the converter's output always fits
        // into them.
        int recorderBufferSize = computeBufferSize( AUDIO_FORMAT_FREQUENCY_IN ,
                AUDIO_FORMAT_CHANNEL ,
                AUDIO_FORMAT_ENCODING );
        mBuffer48kPcm16 = new byte[recorderBufferSize] ;
        mBuffer8kPcm16 = new byte[AudioConverter.computeDownsampleSize( recorderBufferSize )] ;
        mBuffer8kPcmu = new byte[AudioConverter.computeDownsampleSize( recorderBufferSize ) / 2 ] ;
        // May be null or uninitialized here; the constructor carries on, and startRecording checks
        // for both cases.
        mAudioRecord = initializeAudioRecord( recorderBufferSize );
        isRecording = false ;
        isBlueToothHeadsetReady = false ;
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one, and level updates are delivered on that thread.
        mLevelMeterHandler = new Handler();
        mLevelMeterHandlerEvent = initializeLevelHandlerEvent() ;
        mLevelsDecibel = new LevelMeterState( 0.0f, 0.0f );
        mLevelsNormalized = new LevelMeterState( 0.0f, 0.0f );
        if (this.mAudioManager.isBluetoothA2dpOn()) {
            isBlueToothHeadsetReady = true ;
        }
        // Registers the Bluetooth receiver on mContext; cleanup must unregister it while mContext
        // is still set.
        configureListeners();
    }

    /**
     * Set this before startRecording: level updates only start when a listener is present, and the
     * recorder thread asks it about mute for every buffer.
     */
    public void setAudioRecordListener(AudioRecordListener listener) {
        mAudioRecordListener = listener;
    }

    /********************************************
     * Recording                                *
     *******************************************/

    public void startRecording(GidCamera gidCamera, URL url , Constant.AudioContentType audioContentType) {
        // Covers both a constructor failure (null) and a recorder that was released by cleanup.
        if (mAudioRecord == null || mAudioRecord.getState () != AudioRecord.STATE_INITIALIZED) {
            handleAudioError ( AudioErrorBundle.ACC_MOBILE_AUDIO_RECORDING_ERROR , null);
            return;
        }
        // The two checks are independent; any other content type starts nothing and posts no
        // error.
        if(audioContentType == Constant.AudioContentType.MEDIA_TYPE_PCMU){
            startRecordingInG711(gidCamera, url, audioContentType);
        }
        if(audioContentType == Constant.AudioContentType.MEDIA_TYPE_OPUS){
            startRecordingInOpus(gidCamera, url, audioContentType);
        }
    }

    private void startRecordingInOpus(GidCamera gidCamera, URL url, final Constant.AudioContentType contentType){
        // The connection is opened for both transports, but it is only written to when gidCamera
        // is null.
        HttpsURLConnection httpsURLConnection = Util.getAudioUrlConnection(url,contentType);
        final com.obtetra.acc_mobile.commons.MainController mainController = com.obtetra.acc_mobile.commons.MainController.Companion.getInstance();
        isRecording = true ;
        // The result is ignored; a refused request only posts an error and recording still starts.
        requestAudioFocus();
        if (isBlueToothHeadsetReady) {
            enableBlueToothSco();
        }
        mRecorderThread = new Thread( () -> {
            AudioConverterOpus opus = new AudioConverterOpus();
            // With no camera and a live connection, audio goes to the HTTPS stream; otherwise it
            // goes through the camera's data channel client.
            final boolean isHttpsMedia = (gidCamera == null && httpsURLConnection != null);
            try {
                OutputStream outputStream = null;
                if(isHttpsMedia) {
                    outputStream = httpsURLConnection.getOutputStream();
                }

                mAudioRecord.startRecording ();
                // 1920 bytes is 960 samples of 16-bit mono at 48 kHz, that is 20 ms, one Opus
                // frame.
                byte[] buf_pcm = new byte[1920];
                byte[] buf_opus = new byte[2880];
                // Starts as null; each createMediaAudio call returns the id that is passed to the
                // next call and finally to the end-of-stream packet.
                Integer audioSequenceId = null;
                while (!Thread.interrupted () && isRecording) {
                    int amount_read = 1920;
                    int num_left = amount_read;
                    int read;
                    int offset = 0;
                    // Fills a whole frame, because one read may return fewer bytes than asked for,
                    // for example 1000 and then 920.
                    while(num_left > 0)
                    {
                        read  = mAudioRecord.read(buf_pcm, offset, num_left);
                        if (read < 0) {
                            mLogger.warn("recorder.read() returned error " + read);
                        }
                        if (read <= 0) {
                            break;
                        }
                        num_left -= read;
                        offset += read;
                    }
                    // A short frame means the recorder stopped or failed, so the loop ends and the
                    // end-of-stream step runs.
                    if (num_left > 0) {
                        break;
                    }
                    int size_o = opus.encodeToOpus(buf_pcm, buf_opus);
                    // A new buffer is made for each frame, one byte longer so the header fits at
                    // index 0; only size_o + 1 bytes of it are sent.
                    byte[] buf_opus_to_send = new byte[2881];
                    System.arraycopy(buf_opus, 0, buf_opus_to_send, 1, 2880);
                    // Insert first byte in buffer, set to 00001000
                    // Indicates the mic packet, one for webRTC and https streaming
                    buf_opus_to_send[0] = 8;
                    // The level is computed before the mute check, so the meter keeps moving while
                    // muted.
                    computeLevelMeter( buf_pcm, amount_read);
                    if (mAudioRecordListener != null && mAudioRecordListener.isMicMuted()) {
                        // While muted only the one-byte packet header is sent
                        byte[] buf_muted = {8};
                        if (isHttpsMedia) {
                            if (outputStream != null) {
                                outputStream.write(buf_muted, 0, 1);
                                outputStream.flush();
                            }
                        } else {
                            // The client is looked up for every frame; if it is null, that frame
                            // is dropped without an error.
                            ApiClient apiClient = mainController.getAPIClient(gidCamera);
                            if (apiClient != null) {
                                audioSequenceId = ((DataChannelClient) apiClient).createMediaAudio(
                                    audioSequenceId,
                                    mainController.getSiteUsedBySiteObject(gidCamera).getSessionToken(),
                                    gidCamera.getCameraGid(),
                                    contentType.getType(),
                                    buf_muted,
                                    1,
                                    false,
                                    errorBundle -> mLogger.warn("Couldn't send audio over WebRTC Data Channel PCMU")
                                );
                            }
                        }
                        continue;
                    }else{
                        if (isHttpsMedia) {
                            if (outputStream != null) {
                                outputStream.write(buf_opus_to_send, 0, size_o+1);
                                outputStream.flush();
                            }
                        } else {
                            ApiClient apiClient = mainController.getAPIClient(gidCamera);
                            if (apiClient != null) {
                                audioSequenceId = ((DataChannelClient) apiClient).createMediaAudio(
                                    audioSequenceId,
                                    mainController.getSiteUsedBySiteObject(gidCamera).getSessionToken(),
                                    gidCamera.getCameraGid(),
                                    contentType.getType(),
                                    buf_opus_to_send,
                                    size_o+1,
                                    false,
                                    errorBundle -> mLogger.warn("Couldn't send audio over WebRTC Data Channel Opus")
                                );
                            }
                        }
                    }
                }
                // Reached only when the loop ends without an exception: the HTTPS stream is
                // closed, or a data channel packet with a null payload and the true flag marks the
                // end.
                if (isHttpsMedia) {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } else {
                    ((DataChannelClient) mainController.getGatewayUsedBySiteObject(gidCamera).getSocketClient()).createMediaAudio(
                        audioSequenceId,
                        mainController.getSiteUsedBySiteObject(gidCamera).getSessionToken(),
                        gidCamera.getCameraGid(),
                        contentType.getType(),
                        null,
                        true,
                        errorBundle -> mLogger.warn("Couldn't send endpayload over WebRTC Data Channel Opus")
                    );
                }
            } catch (IOException e) {
                // Only IOException is handled in the Opus path; the G711 path catches every
                // Exception.
                handleAudioError ( AudioErrorBundle.ACC_MOBILE_AUDIO_RECORDING_ERROR , e);
            } finally {
                // The encoder is closed and the connection disconnected on every exit path,
                // including errors.
                opus.close();
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        }, AUDIO_RECORDER_THREAD_NAME );
        mRecorderThread.start ();
        // Schedules the first level update 25 ms after the thread starts.
        startUpdatingLevelMeter();
    }

    private void startRecordingInG711(GidCamera gidCamera, URL url, final Constant.AudioContentType contentType) {
        HttpsURLConnection httpsURLConnection = Util.getAudioUrlConnection(url,contentType);
        final com.obtetra.acc_mobile.commons.MainController mainController = com.obtetra.acc_mobile.commons.MainController.Companion.getInstance();
        // A one-element array lets the lambda update the last sent PCMU byte, since captured
        // locals must be effectively final.
        final byte[] lastSample = new byte[1];
        isRecording = true ;
        requestAudioFocus();
        if (isBlueToothHeadsetReady) {
            enableBlueToothSco();
        }
        mRecorderThread = new Thread( () -> {
            final boolean isHttpsMedia = (gidCamera == null && httpsURLConnection != null);
            try {
                OutputStream outputStream = null;
                if(isHttpsMedia) {
                    outputStream = httpsURLConnection.getOutputStream();
                }
                Integer audioSequenceId = null;
                mAudioRecord.startRecording ();
                while (!Thread.interrupted () && isRecording) {
                    // Reads up to the full buffer; the converter below uses only the readBytes
                    // actually filled.
                    int readBytes = mAudioRecord.read ( this.mBuffer48kPcm16, 0, mBuffer48kPcm16.length) ;
                    // Only these two errors end recording; a zero or another negative result skips
                    // this pass and reads again.
                    if (readBytes == AudioRecord.ERROR_INVALID_OPERATION || readBytes == AudioRecord.ERROR_BAD_VALUE) {
                        break;
                    }
                    if ( readBytes > 0 ) {
                        // readBytes8k is the PCM16 size at 8 kHz; PCMU uses one byte per sample,
                        // so it is half that.
                        int readBytes8k = AudioConverter.computeDownsampleSize( readBytes ) ;
                        int convertedBytes8k = readBytes8k / 2 ;
                        // Fills both 8 kHz buffers from the first readBytes of the 48 kHz buffer.
                        mAudioConverter.convert48kPCM16To8kPCMU16 (
                                mBuffer48kPcm16, mBuffer8kPcm16 , mBuffer8kPcmu , readBytes ,convertedBytes8k ) ;
                        // The meter uses the 8 kHz PCM16 copy, so its levels follow the
                        // downsampled signal that is sent.
                        computeLevelMeter( mBuffer8kPcm16, readBytes8k );
                        if (isHttpsMedia) {
                            // If sending audio by https to CC, stuff the silent packets
                            if (mAudioRecordListener != null && mAudioRecordListener.isMicMuted()) {
                                // Fill buffer with last value
                                if (outputStream != null) {
                                    // While muted, a buffer filled with the last unmuted PCMU byte
                                    // is built, and one byte of it is written.
                                    byte[] buf_silence = new byte[convertedBytes8k];
                                    Arrays.fill(buf_silence, lastSample[0]);
                                    outputStream.write(buf_silence, 0, 1);
                                    outputStream.flush();
                                }
                            } else {
                                // Keeps the first byte of this buffer as the fill value for later
                                // muted buffers; before any unmuted buffer it stays 0.
                                lastSample[0] = mBuffer8kPcmu[0];
                                if (outputStream != null) {
                                    outputStream.write(mBuffer8kPcmu, 0, convertedBytes8k);
                                    outputStream.flush();
                                }
                            }
                        } else {
                            // If the client is null, the buffer is dropped and the loop reads the
                            // next one.
                            ApiClient apiClient = mainController.getAPIClient(gidCamera);
                            if (apiClient != null) {
                                if (mAudioRecordListener != null && mAudioRecordListener.isMicMuted()) {
                                    // Fill buffer with last value
                                    byte[] buf_silence = new byte[convertedBytes8k];
                                    Arrays.fill(buf_silence, lastSample[0]);
                                    // The muted data channel packet declares a length of 1.
                                    audioSequenceId = ((DataChannelClient) apiClient).createMediaAudio(
                                        audioSequenceId,
                                        mainController.getSiteUsedBySiteObject(gidCamera).getSessionToken(),
                                        gidCamera.getCameraGid(),
                                        contentType.getType(),
                                        buf_silence,
                                        1,
                                        false,
                                        errorBundle -> mLogger.warn("Couldn't send audio over WebRTC Data Channel PCMU")
                                    );
                                }else{
                                    lastSample[0] = mBuffer8kPcmu[0];
                                    audioSequenceId = ((DataChannelClient) apiClient).createMediaAudio(
                                        audioSequenceId,
                                        mainController.getSiteUsedBySiteObject(gidCamera).getSessionToken(),
                                        gidCamera.getCameraGid(),
                                        contentType.getType(),
                                        mBuffer8kPcmu,
                                        convertedBytes8k,
                                        false,
                                        errorBundle -> mLogger.warn("Couldn't send audio over WebRTC Data Channel PCMU")
                                    );
                                }
                            }
                        }
                    }
                }
                if (isHttpsMedia) {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } else {
                    // The end marker is sent only if a client still exists; it carries a null
                    // payload, length 0 and the true flag.
                    ApiClient apiClient = mainController.getAPIClient(gidCamera);
                    if (apiClient != null) {
                        ((DataChannelClient) apiClient).createMediaAudio(
                            audioSequenceId,
                            mainController.getSiteUsedBySiteObject(gidCamera).getSessionToken(),
                            gidCamera.getCameraGid(),
                            contentType.getType(),
                            null,
                            0,
                            true,
                            errorBundle -> mLogger.warn("Couldn't send endpayload WebRTC Data Channel PCMU")
                        );
                    }
                }
            } catch (Exception e) {
                // Any exception ends the thread with a recording error, including runtime ones
                // from the converter or client lookups.
                handleAudioError ( AudioErrorBundle.ACC_MOBILE_AUDIO_RECORDING_ERROR , e );
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        }, AUDIO_RECORDER_THREAD_NAME );
        mRecorderThread.start ();
        startUpdatingLevelMeter();
    }

    public boolean isRecording() {
        return isRecording ;
    }

    /**
     * The thread is not joined: after the flag is cleared it exits on its own when it next checks
     * the flag or gets a failed read, then sends its end-of-stream step.
     */
    public void stopRecording() {
        if ( isRecording ) {
            resignAudioFocus();
            isRecording = false;
            try {
                // Throws IllegalStateException if the recorder is not initialized; it is logged so
                // that SCO and level-meter teardown still run.
                mAudioRecord.stop();
            }catch(IllegalStateException e) {
                mLogger.error("Fail to stop AudioRecord "+ "Exception: " + e);
            }
            // Only the reference is dropped; the thread may still be finishing its last buffer.
            mRecorderThread = null;
            // Called on every stop, whether or not SCO was started.
            disableBlueToothSco();
            stopUpdatingLevelMeter();
        }
    }

    /********************************************
     * Audio Focus                              *
     *******************************************/

    public boolean requestAudioFocus() {
        // Asks for permanent focus on the music stream, using the listener built by
        // configureAudioFocusChangeListener.
        int res = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only AUDIOFOCUS_REQUEST_FAILED posts an error; any other result that is not a grant just
        // returns false.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != res ) {
            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                handleAudioError ( AudioErrorBundle.ACC_MOBILE_AUDIO_FOCUS_REQUEST_ERROR , null );
                mLogger.warn("Fail to request AudioFocus");
            }
            return false;
        }
        return true ;
    }

    public boolean resignAudioFocus() {
        // The same listener passed to requestAudioFocus must be given here for the request to be
        // released.
        int res = mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        if ( AudioManager.AUDIOFOCUS_REQUEST_GRANTED != res ) {
            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                handleAudioError ( AudioErrorBundle.ACC_MOBILE_AUDIO_FOCUS_REQUEST_ERROR , null );
                mLogger.warn("Fail to resign AudioFocus");
            }
            return false;
        }
        return true ;
    }

    /********************************************
     * Cleanup                                  *
     *******************************************/

    public void cleanup() {
        // Unregisters first, because that call needs mContext, which is cleared next.
        unregisterReceiver( mBlueToothBroadcastReceiver );
        mContext = null;
        // After release the recorder's state is uninitialized, so a later startRecording posts a
        // recording error and returns.
        mAudioRecord.release();
        mAudioManager = null;
        mAudioRecordListener = null;
        mAudioFocusChangeListener = null;
    }

    /********************************************
     * Private Methods                          *
     *******************************************/

    private int computeBufferSize(int audioFormatFrequencyIn, int audioFormatChannel, int audioFormatEncoding) {
        // Uses the constants, not the parameters: 48000 × 60 / 1000 × 2 = 5760 bytes, where 2 is
        // the value of ENCODING_PCM_16BIT; that is 60 ms of mono 16-bit audio.
        int minPCM5760Bytes = (int)(AUDIO_FORMAT_FREQUENCY_IN * AUDIO_FORMAT_DURATION / 1000 * AUDIO_FORMAT_ENCODING) ;

        // getMinBufferSize returns a negative error code for an unsupported format, in which case
        // the maximum gives 5760.
        int minBufferSize = Math.max(AudioRecord.getMinBufferSize(audioFormatFrequencyIn, audioFormatChannel, audioFormatEncoding), minPCM5760Bytes);
        return minBufferSize ;
    }

    private AudioRecord initializeAudioRecord( int recorderBufferSize ) {
        AudioRecord audioRecorder = null;
        try {
            // The internal buffer is four read buffers, for example 4 × 5760 = 23040 bytes when
            // the platform minimum is smaller.
            audioRecorder = new AudioRecord ( MediaRecorder.AudioSource.MIC,
                    AUDIO_FORMAT_FREQUENCY_IN,
                    AUDIO_FORMAT_CHANNEL,
                    AUDIO_FORMAT_ENCODING,
                    recorderBufferSize * NUMBER_OF_RECORDED_BUFFER );
            // An uninitialized recorder is still returned after the error is posted;
            // startRecording rejects it.
            if ( AudioRecord.STATE_INITIALIZED != audioRecorder.getState() ) {
                handleAudioError(AudioErrorBundle.ACC_MOBILE_AUDIO_RECORDER_INIT_ERROR, null);
            }
        } catch(IllegalArgumentException e) {
            // If the constructor throws, null is returned.
            handleAudioError(AudioErrorBundle.ACC_MOBILE_AUDIO_RECORDER_INIT_ERROR, e);
        }
        return audioRecorder ;
    }

    private Runnable initializeLevelHandlerEvent() {
        // Reschedules itself every 25 ms; the chain ends when the listener is null or
        // stopUpdatingLevelMeter removes the pending post.
        Runnable eventHandler = () -> {
            if ( mAudioRecordListener != null ) {
                mAudioRecordListener.updateLevelMeter( mLevelsNormalized );
                // Reads the field at run time; it is assigned the returned Runnable before
                // anything posts it.
                mLevelMeterHandler.postDelayed ( mLevelMeterHandlerEvent, AUDIO_LEVEL_INTERVAL );
            }
        } ;
        return eventHandler ;
    }

    private void configureListeners() {
        configureAudioFocusChangeListener() ;
        configureBlueToothEventListener() ;
    }

    private void configureAudioFocusChangeListener() {
        mAudioFocusChangeListener = focusChange -> {
            String msg = "onAudioFocusChanged called: ";
            switch ( focusChange ) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                // Ducking and focus gain only log the code.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    msg += ( "Lost Audio Focus Transient" );
                    // A transient loss posts an error but does not stop the recording.
                    handleAudioError(AudioErrorBundle.ACC_MOBILE_AUDIO_FOCUS_REQUEST_ERROR, null);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    msg += ( "Lost Audio Focus" );
                    handleAudioError(AudioErrorBundle.ACC_MOBILE_AUDIO_FOCUS_REQUEST_ERROR, null);
                    mLogger.warn(msg);
                    // Returns early so that the loss is logged once, without the code suffix.
                    return;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED :
                    break;
            }
            msg += "code: " + focusChange;
            mLogger.warn(msg);
        };
    }

    private void configureBlueToothEventListener() {
        // This broadcast reports the adapter's connection state to any remote device.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        mBlueToothBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1 and falls through to the last branch, clearing the
                // flag.
                int status = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                // Only a connected state enables SCO, and only for the next startRecording; a
                // recording in progress is not switched.
                if (BluetoothAdapter.STATE_CONNECTED == status) {
                    isBlueToothHeadsetReady = true;
                } else if (status == BluetoothAdapter.STATE_CONNECTING) {
                    isBlueToothHeadsetReady = false;
                } else if (BluetoothAdapter.STATE_DISCONNECTED == status) {
                    isBlueToothHeadsetReady = false;
                } else {
                    isBlueToothHeadsetReady = false;
                }
                mLogger.info("BlueTooth connection state changed, state: " + status);
            }
        };
        registerReceiver( mBlueToothBroadcastReceiver, filter ) ;
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mContext.registerReceiver( receiver, filter );
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        mContext.unregisterReceiver( receiver );
    }

    private void enableBlueToothSco() {
        // The mode is set to normal before SCO starts.
        mAudioManager.setMode( AudioManager.MODE_NORMAL ) ;
        mAudioManager.startBluetoothSco() ;
    }

    private void disableBlueToothSco() {
        mAudioManager.stopBluetoothSco() ;
    }

    private void startUpdatingLevelMeter() {
        if ( mAudioRecordListener != null ) {
            // The first update arrives 25 ms after recording starts; with no listener nothing is
            // scheduled.
            mLevelMeterHandler.postDelayed ( mLevelMeterHandlerEvent, AUDIO_LEVEL_INTERVAL );
        }
    }

    private void stopUpdatingLevelMeter() {
        if ( mAudioRecordListener != null ) {
            // Clears every pending post on this handler; when the listener is null the runnable
            // has already stopped rescheduling itself.
            mLevelMeterHandler.removeCallbacksAndMessages( null ) ;
        }
    }

    /********************************************
     * Level Meter                              *
     *******************************************/


    private void computeLevelMeter( byte[] signed16bitsLittleEndian , int bytesRecorded ) {
        // Clamps the count to the array length; bytes are read in pairs, so the count is expected
        // to be even.
        if ( bytesRecorded > signed16bitsLittleEndian.length ) {
            bytesRecorded = signed16bitsLittleEndian.length;
        }
        double squareSum = 0;
        float peak = 0;
        for ( int i = 0; i < bytesRecorded; ) {
            // Little-endian decode: the low byte is masked to 0..255 and the high byte keeps its
            // sign, for example 0x00 then 0x40 gives 16384 and 0x00 then 0x80 gives -32768.
            short sample = (short) ( ( signed16bitsLittleEndian[i++] & 0xFF ) | ( signed16bitsLittleEndian[i++] << 8 ) );
            float abs = Math.abs( sample );
            // short × short is computed as int, and the largest product, 32768² = 1073741824,
            // still fits.
            squareSum += sample * sample;
            if ( peak < abs ) {
                peak = abs;
            }
        }

        // RMS over bytesRecorded / 2 samples; a buffer of constant 16384 gives 16384, and zero
        // bytes give 0 / 0, which is NaN.
        float power = (float)Math.sqrt(squareSum / (bytesRecorded / 2.0f));
        final float ciNormalizedMax = 1.0f;
        final float ciNonNormalizedMax = 32768 ;

        // Divides by full scale 32768, so 16384 becomes 0.5; the clamp keeps the value at 1.0 or
        // below.
        power = power / ciNonNormalizedMax;
        if(power > ciNormalizedMax) {
            power = ciNormalizedMax ;
        }

        // The peak is not clamped, but its largest value, 32768 from a -32768 sample, normalizes
        // to exactly 1.0.
        peak = peak / ciNonNormalizedMax ;
        mLevelsNormalized.setAveragePower ( power );
        mLevelsNormalized.setPeakPower ( peak );
        // Decibels relative to full scale: 0.5 gives about -6.02 dB, and silence gives log10(0),
        // which is negative infinity.
        mLevelsDecibel.setAveragePower( (float) (20.0 * Math.log10(power) ));
        mLevelsDecibel.setPeakPower( (float) (20.0 * Math.log10(peak) ));
    }

    /********************************************
     * Notify a status error to the UI          *
     *******************************************/

    private void handleAudioError(int errCode, Exception e) {
        // Runs on whichever thread found the error (the caller, the recorder thread or a focus
        // callback), and EventBus delivers it from there.
        AudioErrorBundle audioErrorBundle = new AudioErrorBundle( errCode , e );
        broadCastError( audioErrorBundle );
    }

    private void broadCastError(AudioErrorBundle audioErrorBundle) {
        mEventBus.post(audioErrorBundle);
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
