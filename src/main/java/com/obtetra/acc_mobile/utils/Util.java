/*
 * Gathers static helpers used across the app: storage statistics, construction of the Retrofit
 * REST service and of the versioned socket client for a gateway, TLS setup shared by the HTTP
 * client and HttpsURLConnection, and connection checks that cascade from the device network to the
 * site, gateway and camera. It also holds ISO 8601 duration parsing and formatting, Joda-Time
 * timestamp formatting, stream URL and tile helpers, validity windows for stream manifests, and
 * small UI helpers. Most methods are independent, but many read live objects from the
 * MainController and ACCApplication singletons, so those must be set up before these helpers are
 * called. The only state kept here is the static formatters and compiled patterns built when the
 * class loads.
 */
package com.obtetra.acc_mobile.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.collection.LruCache;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.FcmMessagingService;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.dialog.BottomSheetSavedViewAction;
import com.obtetra.acc_mobile.commons.dialog.BottomSheetSavedViewActionListener;
import com.obtetra.acc_mobile.data.CameraListSearchResult;
import com.obtetra.acc_mobile.data.ConnectionResult;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.Constant.WebEndpointVersion;
import com.obtetra.acc_mobile.data.gid.GidAlarm;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.SavedView.SVPanel;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.models.response.CameraPerspective;
import com.obtetra.acc_mobile.models.response.GatewayCapabilitiesInfo;
import com.obtetra.acc_mobile.models.response.GatewayCapability;
import com.obtetra.acc_mobile.networks.ApiClient;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_10;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_12;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_14;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_14_4;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_8;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_Legacy;
import com.obtetra.acc_mobile.player.TiledStream;
import com.obtetra.acc_mobile.player.TiledStreamManifest;
import com.obtetra.libampplayer.AMPCameraPerspective;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Group of static helper methods
 */
public class Util
{
    /**
     * Upper bound in days applied by getDurationFromTimestamp, so a duration string with more days
     * than this is counted as exactly this many days.
     */
    private static final int MAX_VIDEO_DURATION_DAYS = 364;

    /**
     * Millisecond sizes of the time units that the duration helpers use to split a millisecond
     * count into fields and to rebuild one from an ISO 8601 duration string.
     */
    private static final int HOUR_MILLISECONDS = 60 * 60 * 1000;

    private static final int DAY_MILLISECONDS = 24 * 60 * 60 * 1000;

    private static final int YEAR_MILLISECONDS = 365 * 24 * 60 * 60 * 1000;

    private static final int MINUTES_MILLISECONDS = 60 * 1000;

    private static final int SECOND_MILLISECONDS = 1000;

    /**
     * Value that getConnectionType returns when there is no usable transport; the other values it
     * returns are 0 for mobile, 1 for Wi-Fi and 3 for Ethernet.
     */
    private static final int CONNECTION_TYPE_NO_NETWORK = -1;

    /**
     * Length in milliseconds of one fade in applyFlashingAnimation; with reverse repeating, a full
     * fade out and back takes twice this, 1400 ms.
     */
    private static final int ANIMATION_FLASHING_INTERVAL = 700;

    /**
     * Value String.indexOf returns when the searched text is absent, compared against in getDomain
     * and configureSpanableString.
     */
    private static final int NO_SUCH_OCCURRENCE = -1;

    /**
     * Writes an eight digit date, a literal T, a six digit time with milliseconds and a literal Z;
     * the Z is text, so the time is printed in whatever zone the DateTime already carries.
     */
    private static DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder().appendPattern("yyyyMMdd'T'HHmmss.SSS'Z'").toFormatter();
    /**
     * The pattern comes from a string resource and is read while the class loads, so
     * ACCApplication.getInstance() must already return the application the first time any Util
     * member is touched, or class initialisation fails.
     */
    private static DateTimeFormatter videoDateTimeFormatter = new DateTimeFormatterBuilder().appendPattern(ACCApplication.getInstance().getResources().getString(R.string.video_timestamp_format)).toFormatter();

    /**
     * One SimpleDateFormat instance is shared by every call to getStringFromDateLocalPretty;
     * SimpleDateFormat keeps mutable state while it formats, so calls must not overlap across
     * threads.
     */
    private static final DateFormat dateFormatPretty = new SimpleDateFormat("MM/dd/yyyy - HH:mm:ss.SSS a", Locale.getDefault());

    private static final int kDateNoMS;
    private static final int kDateTrim;
    /**
     * Both patterns are compiled once in the static block below and reused by isValidIpOrHostname.
     */
    private static final Pattern IP_ADDRESS_V4_REGEX;
    private static final Pattern HOSTNAME_REGEX;

    static {
        kDateNoMS = 20;
        kDateTrim = 23;

        // Compiled regex. instead of compiling and matching with same regex pattern everytime
        IP_ADDRESS_V4_REGEX = Pattern.compile("^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}$");
        HOSTNAME_REGEX = Pattern.compile("^(([a-zA-Z]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$");
    }

    /**
     * Free bytes on the data partition that the app may use, found as available blocks times block
     * size; for example 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes. The long getters
     * are used above JELLY_BEAN_MR2 and the int getters on older releases.
     */
    public static long getRemainingMemorySize()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        else
        {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return availableBlocks * blockSize;
    }

    /**
     * Total capacity of the data partition in bytes, computed the same way as
     * getRemainingMemorySize but from the full block count, which the local named availableBlocks
     * holds here.
     */
    public static long getTotalMemorySize()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getBlockCountLong();
        }
        else
        {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getBlockCount();
        }
        return availableBlocks * blockSize;
    }

    /**
     * Builds the REST service for one gateway. The scheme comes from the controller's HTTPS
     * setting, and TLS checks go through configureCertTrustManagers and configureHostnameVerifier.
     * If any TLS step throws, a plain Retrofit with its default client is built instead.
     */
    public static ObtetraService initObtetraService(String ipAddress, String port)
    {
        Retrofit retrofit;
        Gson gson = new GsonBuilder().create();
        String baseUrl;
        String scheme;
        if(MainController.Companion.getInstance().isHttpsEnable()) {
            scheme = "https://";
        }
        else {
            scheme = "http://";
        }

        try {
            // The trust manager wraps the platform default, so certificates the system trusts pass
            // through it; its cast to X509TrustManager below works because
            // configureCertTrustManagers always returns a one-element array holding an
            // X509TrustManager.
            final TrustManager[] trustAllCerts = configureCertTrustManagers(getDefaultTrustManager());
            final SSLContext sslContext = configureSSLContext(trustAllCerts);
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            baseUrl = scheme + ipAddress + ":" + port;
            // A read timeout of 0 turns off OkHttp's read timeout, so long-running responses are
            // not cut off; callbacks run one at a time on a dedicated background thread rather
            // than on the main thread.
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0])
                    .hostnameVerifier(configureHostnameVerifier())
                    .readTimeout(0L, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .callbackExecutor(Executors.newSingleThreadExecutor())
                    .build();
        }
        catch (Exception e)
        {
            // This fallback keeps Retrofit's default client and callback executor. An invalid host
            // or port makes baseUrl throw in both branches, so that exception reaches the caller.
            baseUrl = scheme + ipAddress + ":" + port;
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
        }

        return retrofit.create(ObtetraService.class);
    }

    /**
     * Picks the socket client class from the gateway's reported web endpoint version. A null
     * capabilities object selects the legacy client; otherwise the capabilities are also stored on
     * the controller's Gateway, which must already exist for gidGateway.
     */
    public static ApiClient initSocketClient(GatewayCapabilitiesInfo gatewayCapabilitiesInfo, String ip, String port, GidGateway gidGateway)
    {
        SocketClient socketClient = null;
        if (gatewayCapabilitiesInfo == null)
        {
            socketClient = initSocketClient_Legacy(ip, port, gidGateway);
        }
        else {
            Gateway gateway = MainController.Companion.getInstance().getGateway(gidGateway);
            GatewayCapability gatewayCapability = new GatewayCapability(gatewayCapabilitiesInfo);
            // Storing the capability on the Gateway is a side effect that other code can read
            // later, and it happens before the client is chosen.
            gateway.setCapability(gatewayCapability);
            WebEndpointVersion gatewayVersion = gatewayCapability.getGatewayVersion();

            switch (gatewayVersion)
            {
                // Both version 7 variants reuse the 6.14.4 client, and any version not listed
                // falls back to the legacy client.
                case VERSION_7:
                case VERSION_7_12_6:
                    socketClient = initSocketClient_6_14_4(ip, port, gidGateway);
                    break;
                case VERSION_6_8:
                    socketClient = initSocketClient_6_8(ip, port, gidGateway);
                    break;
                case VERSION_6_10:
                    socketClient = initSocketClient_6_10(ip, port, gidGateway);
                    break;
                case VERSION_6_12:
                    socketClient = initSocketClient_6_12(ip, port, gidGateway);
                    break;
                case VERSION_6_14:
                    socketClient = initSocketClient_6_14(ip, port, gidGateway);
                    break;
                case VERSION_6_14_4:
                    socketClient = initSocketClient_6_14_4(ip, port, gidGateway);
                    break;
                default:
                    socketClient = initSocketClient_Legacy(ip, port, gidGateway);
                    break;
            }
        }
        return socketClient;
    }

    /**
     * Each of these factories constructs one versioned client with the address and port and
     * attaches the gateway id before returning it; they differ only in the class they instantiate.
     */
    public static SocketClient initSocketClient_Legacy(String ip, String port, GidGateway gidGateway)
    {
        SocketClient client = new SocketClient_Legacy(ip, port);
        client.setGidGateway(gidGateway);

        return client;
    }

    public static SocketClient initSocketClient_6_8(String ip, String port, GidGateway gidGateway)
    {
        SocketClient client = new SocketClient_6_8(ip, port);
        client.setGidGateway(gidGateway);

        return client;
    }

    public static SocketClient initSocketClient_6_10(String ip, String port, GidGateway gidGateway)
    {
        SocketClient client = new SocketClient_6_10(ip, port);
        client.setGidGateway(gidGateway);

        return client;
    }

    public static SocketClient initSocketClient_6_12(String ip, String port, GidGateway gidGateway)
    {
        SocketClient client = new SocketClient_6_12(ip, port);
        client.setGidGateway(gidGateway);

        return client;
    }

    public static SocketClient initSocketClient_6_14(String ip, String port, GidGateway gidGateway)
    {
        SocketClient client = new SocketClient_6_14(ip, port);
        client.setGidGateway(gidGateway);

        return client;
    }

    public static SocketClient initSocketClient_6_14_4(String ip, String port, GidGateway gidGateway)
    {
        SocketClient client = new SocketClient_6_14_4(ip, port);
        client.setGidGateway(gidGateway);

        return client;
    }

    public static LruCache<String, Bitmap> configureImageCache()
    {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/10th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 10;

        // Sizes are kept in kilobytes on both sides: with 256 MB of heap the limit is 262,144 KB /
        // 10 = 26,214 KB, and a 1000×1000 ARGB_8888 bitmap of 4,000,000 bytes counts as 3906 KB,
        // so about six such bitmaps fit before the least recently used ones are evicted.
        return new LruCache<String, Bitmap>(cacheSize)
        {
            @Override protected int sizeOf(String key, Bitmap bitmap)
            {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Uses the application context's input method manager; the EditText's window token identifies
     * which window's keyboard to hide, so the view must be attached for this to have any effect.
     */
    public static void dismissKeyboard(EditText editText)
    {
        InputMethodManager imm = (InputMethodManager)ACCApplication.getInstance().getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * A null cache yields null, so callers may pass a cache that was never created; LruCache.get
     * also marks the entry as most recently used.
     */
    public static Bitmap getBitmapFromCache(LruCache<String, Bitmap> cache, String key)
    {
        Bitmap result = null;
        if (cache != null)
        {
            result = cache.get(key);
        }
        return result;
    }

    /**
     * Stores the bitmap when replace is true or the key is absent, and does nothing for a null
     * cache. The bitmap must be non-null because its size is logged first.
     */
    public static void putBitmapToCache(LruCache<String, Bitmap> cache, String key, Bitmap bitmap, boolean replace)
    {
        Log.d("putBitmapToCache", "key=" + key + ",bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight());

        if (replace || getBitmapFromCache(cache, key) == null)
        {
            if (cache != null)
            {
                cache.put(key, bitmap);
            }
        }
    }

    /**
     * Splits a list into consecutive views of at most chunkSize items; for five items and size 2
     * the chunks cover [0,2), [2,4) and [4,5). The chunks are subList views of the input, not
     * copies, and an empty list yields an empty result; chunkSize must be positive, since 0 never
     * advances the index.
     */
    public static <T> List<List<T>> chunk(List<T> list, final int chunkSize)
    {
        List<List<T>> chunkList = new ArrayList<>();
        for(int chunkCurIndex = 0; chunkCurIndex < list.size(); chunkCurIndex += chunkSize)
        {
            chunkList.add(list.subList(chunkCurIndex, Math.min(chunkCurIndex + chunkSize, list.size())));
        }

        return chunkList;
    }

    /**
     * Falls back in order from the system setting, to the Bluetooth adapter's name, to
     * manufacturer and model, moving on whenever the current value is null or empty.
     */
    public static String getDeviceName()
    {
        String deviceName = Settings.System.getString(MainController.Companion.getInstance().getApplicationContext().getContentResolver(), "");

        if (deviceName == null || deviceName.isEmpty())
        {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice != null)
            {
                deviceName = myDevice.getName();
            }
        }

        if (deviceName == null || deviceName.isEmpty())
        {
            deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        }

        return deviceName;
    }

    /**
     * Returns true when the stored value is below 349 (including 0, the unset case) and then
     * writes 349, so only the first call after such a value reports true and every later call
     * reports false.
     */
    public static boolean isAppRecentUpgrade(Context context)
    {
        int appPrivacyCheck = com.obtetra.acc_mobile.commons.Settings.getAppVersionPrivacyCheck(context);
        boolean ret = (appPrivacyCheck == 0) || (appPrivacyCheck < 349);

        com.obtetra.acc_mobile.commons.Settings.setAppVersionPrivacyCheck(context, 349);

        return ret;
    }

    /**
     * Reads a raw resource line by line with the platform charset and appends a newline after
     * every line, so the result always ends with a newline and CRLF line ends become LF. Any
     * exception is printed and null is returned.
     */
    public static String loadFileAsString(Context context, int resourceId)
    {
        String fileAsStringRet = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);

            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder builder = new StringBuilder();

            while((line = bReader.readLine()) != null)
            {
                builder.append(line).append("\n");
            }
            bReader.close();
            fileAsStringRet = builder.toString();

            inputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return fileAsStringRet;
    }

    public static boolean hasMicrophone(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean hasPermanentMenuKey(Context context)
    {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Before Android M permissions are granted at install time, so this always reports true there.
     */
    public static boolean isPermissionGranted(Context context, String manifestPermission)
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, manifestPermission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reads the accepted issuers of the platform's default trust manager. Each loop pass
     * overwrites the text, so only the last certificate's subject and issuer are returned, and "No
     * certificate found" when the list is empty.
     */
    public static String printCurrentTrustAnchors() throws KeyStoreException, NoSuchAlgorithmException {
        String anchorCertInfo = null;

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        X509TrustManager x509Tm = (X509TrustManager) trustManagers[0];

        for(X509Certificate acc : x509Tm.getAcceptedIssuers())
        {
            anchorCertInfo = "S: " + acc.getSubjectDN().getName() + "\nI: " + acc.getIssuerDN().getName();
        }

        if (anchorCertInfo == null || anchorCertInfo.isEmpty())
        {
            anchorCertInfo = "No certificate found";
        }

        return anchorCertInfo;
    }

    /**
     * Converts density-independent pixels to pixels by truncating: 10 dp at density 2.75 gives
     * 27.5, returned as 27.
     */
    public static int getPixelsFromDip(Context context, int dip)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dip * scale);
    }

    /**
     * Inverse of getPixelsFromDip, also truncating: 27 px at density 2.75 gives 9.8, returned as
     * 9, so a round trip can lose a unit.
     */
    public static int getDipFromPixels(Context context, int pixels)
    {
        return (int)((pixels) / (float)context.getResources().getDisplayMetrics().density);
    }

    /**
     * True whenever an active network with a recognised transport exists; this does not test
     * whether a server is reachable.
     */
    public static boolean isNetworkAvailable()
    {
        return getConnectionType(ACCApplication.getInstance()) != CONNECTION_TYPE_NO_NETWORK;
    }

    /**
     * Maps the active network to 0 for mobile, 1 for Wi-Fi, 3 for Ethernet and
     * CONNECTION_TYPE_NO_NETWORK otherwise. Before M it reads the legacy NetworkInfo type; from M
     * it reads transport flags.
     */
    public static int getConnectionType(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            try
            {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {

                    // Any other legacy type, such as Bluetooth or VPN, counts as no network.
                    int type = activeNetwork.getType();
                    switch (type) {
                        case ConnectivityManager.TYPE_MOBILE: {
                            return 0;
                        }
                        case ConnectivityManager.TYPE_WIFI: {
                            return 1;
                        }
                        case ConnectivityManager.TYPE_ETHERNET: {
                            return 3;
                        }
                        default: {
                            return CONNECTION_TYPE_NO_NETWORK;
                        }
                    }
                }
            }
            catch (NullPointerException e) {}
        }
        else if(connectivityManager != null && connectivityManager.getActiveNetwork() != null)
        {
            // Transports are tested in order, so a network reporting both Wi-Fi and cellular is
            // reported as Wi-Fi (1).
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities == null)
            {
                return CONNECTION_TYPE_NO_NETWORK;
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            {
                return 1;
            }
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            {
                return 0;
            }
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            {
                return 3;
            }
            else
            {
                return CONNECTION_TYPE_NO_NETWORK;
            }
        }

        return CONNECTION_TYPE_NO_NETWORK;
    }

    /**
     * True only when getSiteConnectionStatus reports CONNECTED; every error status maps to false.
     */
    public static boolean isSiteConnected(GidSite gidSite)
    {
        boolean ret = false;
        ConnectionResult connectionResult = getSiteConnectionStatus(gidSite);
        if (connectionResult.status == ConnectionResult.Status.CONNECTED)
        {
            ret = true;
        }
        return ret;
    }

    /**
     * True only when the full camera check, which includes the site and gateway checks, reports
     * CONNECTED.
     */
    public static boolean isCameraConnected(GidCamera gidCamera)
    {
        boolean ret = false;
        ConnectionResult connectionResult = getCameraConnectionStatus(gidCamera);
        if (connectionResult.status == ConnectionResult.Status.CONNECTED)
        {
            ret = true;
        }

        return ret;
    }

    /**
     * A camera without a server id is treated as having its site removed. Otherwise the site
     * result is returned unchanged unless it is CONNECTED, and only then is the camera itself
     * examined.
     */
    public static ConnectionResult getCameraConnectionStatus(GidCamera gidCamera)
    {
        ConnectionResult result;
        if(gidCamera.getServerGid() != null)
        {
            GidSite gidSite = new GidSite(gidCamera.getServerGid());
            result = getSiteConnectionStatus(gidSite);
            if (result.status == ConnectionResult.Status.CONNECTED)
            {
                Camera camera = MainController.Companion.getInstance().getCamera(gidCamera);
                // A missing camera or missing camera info gives ERROR_CAMERA_REMOVED; an inactive
                // camera or a connection state other than the exact string "CONNECTED" gives
                // ERROR_CAMERA_UNREACHABLE; only an active camera in that state is CONNECTED.
                result = (camera == null || camera.getCameraInfo() == null) ?
                        new ConnectionResult(ConnectionResult.Status.ERROR_CAMERA_REMOVED, new ApiErrorBundle(new NullPointerException(), ACCApplication.getInstance().getString(R.string.error_camera_unavailable))) :
                        (!camera.getCameraInfo().isActive() || !camera.getCameraInfo().getConnectionState().equals("CONNECTED")) ? new ConnectionResult(ConnectionResult.Status.ERROR_CAMERA_UNREACHABLE, new ApiErrorBundle(new NullPointerException(), ACCApplication.getInstance().getString(R.string.error_camera_unavailable))) :
                                new ConnectionResult(ConnectionResult.Status.CONNECTED, new ApiErrorBundle(null, "Camera is connected"));
            }
        }
        else
        {
            result = new ConnectionResult(ConnectionResult.Status.ERROR_SITE_REMOVED, new ApiErrorBundle(new NullPointerException(), ACCApplication.getInstance().getString(R.string.error_site_unavailable)));
        }
        return result;
    }

    /**
     * Checks run from the outside in: device network, then the site record, then its selected
     * gateway, then the site's authentication state. The first failing level decides the result.
     */
    public static ConnectionResult getSiteConnectionStatus(GidSite gidSite)
    {
        ConnectionResult connectionResult;
        if (isNetworkAvailable())
        {
            Site site = MainController.Companion.getInstance().getSite(gidSite);
            if (site != null)
            {
                if (site.getGatewaySelected() != null)
                {
                    connectionResult = getGatewayConnectionStatus(site.getGatewaySelected());
                    if (connectionResult.status == ConnectionResult.Status.CONNECTED)
                    {
                        // A connected gateway is not enough: the site must also be AUTHENTICATED
                        // or AUTHENTICATED_WITH_NOTIFICATION, and any other status gives
                        // ERROR_SITE_UNREACHABLE.
                        connectionResult = (Site.SiteStatus.AUTHENTICATED == site.getStatus() || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus()) ?
                                new ConnectionResult(ConnectionResult.Status.CONNECTED, new ApiErrorBundle(null, "Site is connected")) :
                                new ConnectionResult(ConnectionResult.Status.ERROR_SITE_UNREACHABLE, new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.error_site_unavailable)));
                    }
                }
                else
                {
                    connectionResult = new ConnectionResult(ConnectionResult.Status.ERROR_SITE_REMOVED, new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.error_site_unavailable)));
                }
            }
            else
            {
                connectionResult = new ConnectionResult(ConnectionResult.Status.ERROR_SITE_REMOVED, new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.error_site_unavailable)));
            }
        }
        else
        {
            connectionResult = new ConnectionResult(ConnectionResult.Status.ERROR_NETWORK, new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.error_network_unavailable)));
        }
        return connectionResult;
    }

    /**
     * Gateway failures are reported with the site-level statuses (removed when the gateway is
     * unknown, unreachable when it is not connected), so callers only handle one set of codes.
     */
    private static ConnectionResult getGatewayConnectionStatus(GidGateway gidGateway)
    {
        ConnectionResult connectionResult;
        Gateway gateway = MainController.Companion.getInstance().getGateway(gidGateway);
        if (gateway != null)
        {
            connectionResult = (Gateway.GatewayStatus.connected == gateway.getStatus()) ?
                    new ConnectionResult(ConnectionResult.Status.CONNECTED, new ApiErrorBundle(null, "Gateway is connected")) :
                    new ConnectionResult(ConnectionResult.Status.ERROR_SITE_UNREACHABLE, new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.error_site_unavailable)));
        }
        else
        {
            connectionResult = new ConnectionResult(ConnectionResult.Status.ERROR_SITE_REMOVED, new ApiErrorBundle(null, ACCApplication.getInstance().getString(R.string.error_site_unavailable)));
        }
        return connectionResult;
    }

    /**
     * Check the string is has one of below formats.
     * 1. IP address v4 compliance with range from 1.0.0.0 to 255.255.255.255
     * 2. has only alpha-numeric and hyphen characters, dot separator and cannot have a hyphen unless it is in the middle of the name.
     */
    public static boolean isValidIpOrHostname(String ip)
    {
        boolean isEmpty = ip.isEmpty();
        boolean isMatchIp = IP_ADDRESS_V4_REGEX.matcher(ip).matches();
        boolean isMatchHostname = HOSTNAME_REGEX.matcher(ip).matches();

        return !isEmpty && (isMatchIp || isMatchHostname);
    }

    /**
     * Returns one X509TrustManager wrapping the given default. The wrapper's field records whether
     * the last server check passed through the default, and the client check and the
     * accepted-issuer list depend on that field, so results depend on the order of calls.
     */
    public static TrustManager[] configureCertTrustManagers(final X509TrustManager defaultX509TrustManager)
    {
        TrustManager[] trustManager = new TrustManager[] {new X509TrustManager() {
            private X509TrustManager mTrustManager;

            // Delegates only while the last server check succeeded through the default manager;
            // after a fallback the field is null and no client check is done.
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
            {
                if(mTrustManager != null)
                {
                    try
                    {
                        mTrustManager.checkClientTrusted(x509Certificates, s);
                    }
                    catch (Exception e)
                    {
                        throw new CertificateException("Error validating ssl certificate");
                    }
                }
            }

            // First asks the default manager; if that throws for any reason, including a null
            // default, it clears the field and passes only when the first certificate in the chain
            // is within its validity dates, otherwise it throws CertificateException.
            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
            {
                try
                {
                    mTrustManager = defaultX509TrustManager;
                    mTrustManager.checkServerTrusted(x509Certificates, s);
                }
                catch (Exception e)
                {
                    mTrustManager = null;
                    try
                    {
                        x509Certificates[0].checkValidity();
                    }
                    catch (Exception ce)
                    {
                        throw new CertificateException("Error validating certificate");
                    }
                }
            }

            // Lists the default manager's issuers only after a server check passed through it, and
            // an empty array otherwise.
            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                X509Certificate[] acceptedIssuers = new X509Certificate[0];
                if(mTrustManager != null)
                {
                    acceptedIssuers = mTrustManager.getAcceptedIssuers();
                }
                return acceptedIssuers;
            }
        }};
        return trustManager;
    }

    /**
     * Takes the first trust manager from the platform factory initialised with the default key
     * store. It returns null when the factory throws or when that manager is not an
     * X509TrustManager.
     */
    public static X509TrustManager getDefaultTrustManager() {
        X509TrustManager x509TrustManager = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            if (trustManagers[0] instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager)trustManagers[0];
            }
        }
        catch (Exception e) {
        }

        return x509TrustManager;
    }

    /**
     * Installs the custom TLS socket factory and hostname verifier as process-wide defaults for
     * HttpsURLConnection, so they also govern every HttpsURLConnection opened later. The listed
     * exceptions give null, but an http URL makes the cast throw ClassCastException, which is not
     * caught here.
     */
    public static HttpsURLConnection getHttpsUrlConnection(URL url) {
        HttpsURLConnection httpsURLConnection = null;
        try {
            SSLContext sslContext = configureSSLContext(configureCertTrustManagers(getDefaultTrustManager()));

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(configureHostnameVerifier());

            httpsURLConnection = (HttpsURLConnection) url.openConnection();
        }
        catch (NullPointerException npe) {
        }
        catch (NoSuchAlgorithmException nsa) {
        }
        catch (KeyManagementException kme) {
        }
        catch (IOException ioe) {
        }
        return httpsURLConnection;
    }

    /**
     * Prepares an upload connection for streaming audio of the given content type. Chunk length 0
     * selects the default chunk size, and setDoOutput(true) makes HttpURLConnection send POST
     * unless another method is set. A null connection from getHttpsUrlConnection is returned
     * unchanged.
     */
    public static HttpsURLConnection getAudioUrlConnection(URL url, Constant.AudioContentType contentType) {
        HttpsURLConnection mAudioConnection = getHttpsUrlConnection(url);
        if (mAudioConnection != null) {
            mAudioConnection.setRequestProperty("Content-Type", contentType.getType());
            mAudioConnection.setRequestProperty("Transfer-Encoding", "chunked");
            mAudioConnection.setChunkedStreamingMode(0);
            mAudioConnection.setDoOutput(true);
        }
        return mAudioConnection;
    }

    /**
     * Prints bytes as upper-case hex pairs joined by colons; an empty array gives an empty string.
     */
    public static String byteToHexFormatted(byte[] bytes)
    {
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            // Negative bytes are sign-extended, so (byte)0xF3 becomes "fffffff3" and only its last
            // two characters are kept, while 0x0A becomes "a" and is padded to "0A"; the pair
            // gives "0A:F3".
            String currentByteHex = Integer.toHexString(bytes[i]);
            int hexStringLength = currentByteHex.length();
            if (hexStringLength == 1) {
                currentByteHex = "0" + currentByteHex;
            }
            if (hexStringLength > 2) {
                currentByteHex = currentByteHex.substring(hexStringLength - 2, hexStringLength);
            }
            stringBuilder.append(currentByteHex.toUpperCase());
            if (i < bytes.length - 1)
            {
                stringBuilder.append(':');
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Creates a TLS context that uses the given trust managers and no key managers, so no client
     * certificate is offered.
     */
    public static SSLContext configureSSLContext(final TrustManager[] trustAllCerts) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext;
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
        return sslContext;
    }

    /**
     * Accepts every hostname, so a TLS connection built with this verifier relies only on the
     * trust manager's decision.
     */
    public static HostnameVerifier configureHostnameVerifier()
    {
        return (hostname, session) -> true;
    }

    public static URI parseToUri(String ipAddress, String port) {
        String scheme;
        if(MainController.Companion.getInstance().isHttpsEnable()) {
            scheme = "https://";
        }
        else {
            scheme = "http://";
        }

        try
        {
            URI uri;
            if (ipAddress.startsWith("http://") ||
                    ipAddress.startsWith("https://")) {
                if (TextUtils.isEmpty(port)) {
                    uri = new URI(ipAddress);
                } else {
                    uri = new URI(ipAddress + ":" + port);
                }
            } else {
                if (TextUtils.isEmpty(port)) {
                    uri = new URI(scheme + ipAddress);
                } else {
                    uri = new URI(scheme + ipAddress + ":" + port);
                }
            }
            return uri;
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isValidPort(String port)
    {
        // portNumber <= 0xFFFF
        // Port string with 5 digit characters at max (0xFFFF length is 5)
        boolean isValid = true;
        try {
            // Examples: "65535" passes, "65536" exceeds 0xFFFF, "0" is rejected, "00080" passes as
            // 80, and "abc" fails the parse and gives false; a null port throws.
            isValid = !port.isEmpty() &&
                    port.length() < 6 &&
                    Integer.parseInt(port) <= 0xFFFF && Integer.parseInt(port) != 0;
        }
        catch (NumberFormatException e) {
            isValid = false;
        }
        return isValid;
    }

    /*============================
     * COMMON DATE TIME UTILITIES
     *============================*/
    public static GidAlarm configureGidAlarm(String alarmId, String siteId)
    {
        // Returns null unless both ids are present; the alarm id is scoped to the site built from
        // siteId.
        GidAlarm alarmGid = null;
        if(alarmId != null && siteId != null)
        {
            GidSite siteGid = new GidSite(siteId);
            alarmGid = new GidAlarm(siteGid, alarmId);
        }
        return alarmGid;
    }

    /**
     * Returns a bounding size for a thumbnail. Landscape sources (width greater than height) get
     * the maximum bounds unchanged; otherwise the width follows the aspect ratio, so 300×600 into
     * 200×200 gives ratio 0.5 and a result of 100×200.
     */
    public static Point scaleThumbnailWithDimension(int width, int height, int maxWidth, int maxHeight) {
        int boundWidth = maxWidth;
        int boundHeight = maxHeight;
        float thumbnailRatio = (float)width / (float)height;
        if(!(thumbnailRatio > 1))
        {
            boundWidth = Math.round(boundHeight * thumbnailRatio);
            if (boundWidth > maxWidth) {
                boundHeight = Math.round(boundHeight - ((boundWidth - maxWidth) / (maxWidth / (float) boundHeight)));
                boundWidth = Math.round(boundHeight * thumbnailRatio);
            }

        }

        Point ret = new Point();
        ret.set(boundWidth, boundHeight);
        return ret;
    }

    /**
     * ISO 8601 with milliseconds and the default time zone's offset.
     */
    public static String getStringFromDateLocal(Date date) {
        DateTime dt = new DateTime(date);
        return ISODateTimeFormat.dateTime().print(dt);
    }

    /**
     * Current time in the default locale on a 12-hour clock with an AM/PM marker.
     */
    public static String getCurrentTimeStamp()
    {
        Calendar calendar = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy - hh:mm:ss a", Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Parses an ISO timestamp as UTC, then prints short date and time in the default locale and
     * zone joined by " - "; an unparseable string leaves dateTime null, and formatting then fails.
     */
    public static String getFormattedStringFromTimestamp(String time) {
        Date dateTime = getDateFromString(time);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        return dateFormat.format(dateTime) + " - " + timeFormat.format(dateTime);
    }

    /**
     * Returns the duration of the timestamp, increased by a fixed offset,
     * as an ISO 8601 duration with hours, minutes and seconds.
     */
    public static String getAdjustedDurationFromTimestamp(String mediaDateTime)
    {
        // For example "PT1M30S" is 90,000 ms, plus 1500 gives 91,500, which splits into 0 hours, 1
        // minute and 31,500 ms, and so returns "PT0H1M31S"; seconds are truncated and days are
        // folded into the hour count.
        int time = getDurationFromTimestamp(mediaDateTime);
        time += 1500; // fixed offset in milliseconds

        long hoursValue = time / HOUR_MILLISECONDS;
        time = time - (int)(hoursValue * HOUR_MILLISECONDS);

        long minutesValue = time / MINUTES_MILLISECONDS;
        time = time - (int)(minutesValue * MINUTES_MILLISECONDS);

        long secondsValue = time / SECOND_MILLISECONDS;

        return "PT" + hoursValue + "H" + minutesValue + "M" + secondsValue + "S";
    }

    /**
     * Fields that are zero are left out, but the T is always written, so 3,723,000 ms gives
     * "PT1H2M3S", 90,000,000 ms gives "P1DT1H", and 0 gives "PT"; milliseconds below a second are
     * dropped.
     */
    public static String getISO8601DurationStringFromMilisecond(int totalMilisecond) {
        int totalRemainingMilisecond = totalMilisecond;
        int numberOfYears = totalRemainingMilisecond / YEAR_MILLISECONDS;
        totalRemainingMilisecond = totalRemainingMilisecond - (numberOfYears * YEAR_MILLISECONDS);
        int numberOfDays = totalRemainingMilisecond / DAY_MILLISECONDS;
        totalRemainingMilisecond = totalRemainingMilisecond - (numberOfDays * DAY_MILLISECONDS);
        int numberOfHours = totalRemainingMilisecond / HOUR_MILLISECONDS;
        totalRemainingMilisecond = totalRemainingMilisecond - (numberOfHours * HOUR_MILLISECONDS);
        int numberOfMinutes = totalRemainingMilisecond / MINUTES_MILLISECONDS;
        totalRemainingMilisecond = totalRemainingMilisecond - (numberOfMinutes * MINUTES_MILLISECONDS);
        int numberOfSeconds = totalRemainingMilisecond / SECOND_MILLISECONDS;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("P");
        if (numberOfYears != 0) {
            stringBuilder.append(numberOfYears);
            stringBuilder.append("Y");
        }
        if (numberOfDays != 0) {
            stringBuilder.append(numberOfDays);
            stringBuilder.append("D");
        }

        stringBuilder.append("T");
        if (numberOfHours != 0) {
            stringBuilder.append(numberOfHours);
            stringBuilder.append("H");
        }
        if (numberOfMinutes != 0) {
            stringBuilder.append(numberOfMinutes);
            stringBuilder.append("M");
        }
        if (numberOfSeconds != 0) {
            stringBuilder.append(numberOfSeconds);
            stringBuilder.append("S");
        }
        return stringBuilder.toString();
    }

    /**
     * Removes exactly one pair of surrounding double quotes, so "\"abc\"" becomes "abc"; strings
     * without both quotes are returned unchanged.
     */
    public static String convertInvalidJsonString(String string) {
        if (string.startsWith("\"") && string.endsWith("\"")) {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }

    /**
     * Reads an ISO 8601 duration by locating the first occurrence of each designator and taking
     * the digits between it and the previous one, then sums the fields in milliseconds. For
     * "PT1H2M3S" the hours are read between T and H, giving 3,600,000 + 120,000 + 3000 =
     * 3,723,000.
     */
    public static int getDurationFromTimestamp(String mediaDateTime)
    {
        int timestampDuration = 0;

        int datePositionInString = mediaDateTime.indexOf("T");
        int yearPositionInString = mediaDateTime.indexOf("Y");
        int dayPositionInString = mediaDateTime.indexOf("D");
        int hourPositionInString = mediaDateTime.indexOf("H");
        int minutePositionInString = mediaDateTime.indexOf("M");
        int secondsPositionInString = mediaDateTime.indexOf("S");

        // Without a year field, day digits are read from just after the leading P.
        if(yearPositionInString == -1)
        {
            yearPositionInString = mediaDateTime.indexOf("P");
        }

        // A missing field moves its position to the T, so the next field's digits start right
        // after the T; in "PT5M" the minutes are read between T and M.
        if(dayPositionInString == -1)
        {
            dayPositionInString = datePositionInString;
        }
        else
        {
            int numberOfDays = Integer.valueOf(mediaDateTime.substring(yearPositionInString + 1, dayPositionInString));
            int maxVideoDuration = MAX_VIDEO_DURATION_DAYS;
            // Day counts above MAX_VIDEO_DURATION_DAYS are clamped to it before conversion.
            numberOfDays = maxVideoDuration < numberOfDays ? maxVideoDuration : numberOfDays;
            timestampDuration += (numberOfDays * DAY_MILLISECONDS);
        }

        if(hourPositionInString == -1)
        {
            hourPositionInString = datePositionInString;
        }
        else
        {
            int numberOfHours = Integer.valueOf(mediaDateTime.substring(dayPositionInString + 1, hourPositionInString));
            timestampDuration += (numberOfHours * HOUR_MILLISECONDS);
        }

        if(minutePositionInString == -1)
        {
            minutePositionInString = datePositionInString;
        }
        else
        {
            int numberOfMinutes = Integer.valueOf(mediaDateTime.substring(hourPositionInString + 1, minutePositionInString));
            timestampDuration += (numberOfMinutes * MINUTES_MILLISECONDS);
        }

        // Only whole seconds are read; "PT1.5S" makes Integer.valueOf throw NumberFormatException.
        if (secondsPositionInString != -1)
        {
            int numberOfSeconds = Integer.valueOf(mediaDateTime.substring(minutePositionInString + 1, secondsPositionInString));
            timestampDuration += (numberOfSeconds * SECOND_MILLISECONDS);
        }

        return timestampDuration;
    }

    /*============================
     * TIMESTAMP FORMATTING METHODS
     *============================*/
    public static String getVideoTimeStampFromDateTime(DateTime dateTime)
    {
        // Prints in the DateTime's own zone using the resource pattern loaded at class
        // initialisation.
        return videoDateTimeFormatter.print(dateTime);
    }

    /**
     * The formatter has no zone set, so the instant is printed in the default time zone.
     */
    public static String getVideoTimeStampFromMilisecond(long milisecond)
    {
        return videoDateTimeFormatter.print(milisecond);
    }

    /**
     * Prints in the zone of dt even though the pattern ends in a literal Z.
     */
    public static String getStringFromDateTime(DateTime dt)
    {
        return dateTimeFormatter.print(dt);
    }

    /**
     * Shares the one static formatter, with the default locale and zone.
     */
    public static String getStringFromDateLocalPretty(Date date)
    {
        DateFormat df = dateFormatPretty;
        return df.format(date);
    }

    /**
     * Same instant as getStringFromDateLocal but printed in UTC with a Z offset.
     */
    public static String getStringFromDateUTC(Date date)
    {
        DateTime dt = new DateTime(date);
        return ISODateTimeFormat.dateTime().withZoneUTC().print(dt);
    }

    /**
     * A new formatter per call, using the default locale and zone; the three variants differ only
     * in milliseconds and 12- or 24-hour form.
     */
    public static String getStringFromDate(Date date)
    {
        return new SimpleDateFormat("HH:mm:ss").format(date);
    }

    public static String getStringFromDateMilliSeconds(Date date)
    {
        return new SimpleDateFormat("HH:mm:ss:SSS").format(date);
    }

    public static String getStringFromDateAMPM(Date date)
    {
        return new SimpleDateFormat("hh:mm:ss:SSS a").format(date);
    }

    /**
     * Tries ISO 8601 with milliseconds first and then without them; either way the result is
     * expressed in UTC, and a string that matches neither returns null after the stack trace is
     * printed.
     */
    public static Date getDateFromString(String datetimeString)
    {
        DateTimeFormatter dateFormatter = ISODateTimeFormat.dateTime();
        DateTimeFormatter dateFormatter2 = ISODateTimeFormat.dateTimeNoMillis();
        DateTime dt = null;
        try
        {
            dt = dateFormatter.withZoneUTC().parseDateTime(datetimeString);
        }
        catch (IllegalArgumentException e)
        {
            // retry without milliseconds
            try
            {
                dt = dateFormatter2.withZoneUTC().parseDateTime(datetimeString);
            }
            catch (IllegalArgumentException e2)
            {
                e2.printStackTrace();
            }
        }

        Date d = null;
        if (dt != null)
        {
            d = dt.toDate();
        }
        return d;
    }

    /**
     * Builds a line listing output names, starting with a newline when the list is not empty.
     * Names equal to "UnknownOutput", in any case, are counted instead of listed, and the count is
     * rendered with a plural resource; an empty list gives "".
     */
    public static String getFormattedDigitalOutputNames(ArrayList<String> outputNames)
    {
        StringBuilder strDigOutputName = new StringBuilder();

        if(outputNames.size() != 0)
        {
            strDigOutputName.append("\n");
            int numOfUnknown = 0;
            int numOfKnown = 0;
            for (String outputName : outputNames)
            {
                // For ["Door", "UnknownOutput", "Gate"] the known names give "\nDoor, Gate, " and
                // the plural text for one unknown output is appended after the trailing separator.
                if (outputName.equalsIgnoreCase("UnknownOutput"))
                {
                    numOfUnknown++;
                }
                else
                {
                    numOfKnown++;
                    strDigOutputName.append(outputName);
                    strDigOutputName.append(", ");
                }
            }
            if(numOfUnknown != 0)
            {
                int pluralStringId;
                // A different plural text is used when every name is unknown, since no names
                // precede it.
                if(numOfKnown == 0)
                {
                    //alert_grant_or_deny_all_unknown_device
                    pluralStringId = R.plurals.alert_grant_or_deny_all_unknown_device;
                }
                else
                {
                    //alert_grant_or_deny_unknown_device_placeholder
                    pluralStringId = R.plurals.alert_grant_or_deny_unknown_device_placeholder;
                }
                strDigOutputName.append(ACCApplication.getInstance().getResources().getQuantityString(pluralStringId, numOfUnknown, numOfUnknown));
            }
            else
            {
                // With no unknown names the final ", " is removed, giving "\nDoor, Gate".
                strDigOutputName.delete(strDigOutputName.length() - 2, strDigOutputName.length());
            }
        }

        return strDigOutputName.toString();
    }

    /**
     * Under an hour gives mm:ss, otherwise hh:mm:ss with the hours not wrapped: 65,000 ms gives
     * "01:05" and 3,725,000 ms gives "01:02:05".
     */
    public static String getDateStringFromMilliseconds(long milliseconds)
    {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        if(hours == 0)
        {
            return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60);
        }
        return String.format("%02d:%02d:%02d", hours,
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60,
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60);
    }

    /**
     * Convert milliseconds to string
     * @param milliseconds
     * @return minutes, seconds and milliseconds, each modulo 60, as "%02d:%02d:%02d"
     */
    public static String getTimeStringFromMilliseconds(long milliseconds)
    {
        // For 61,250 ms this gives minutes 1, seconds 61 % 60 = 1 and 61,250 % 60 = 50, so
        // "01:01:50".
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60,
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60,
                TimeUnit.MILLISECONDS.toMillis(milliseconds) % 60);
    }

    /**
     * Only angle brackets are escaped, so "<b>" becomes "&lt;b&gt;" while ampersands and quotes
     * pass through unchanged.
     */
    public static String encodeHtmlToPlainText(String htmlString)
    {
        String htmlLeftFaceBracket = "<";
        String plainTextLeftFaceBracket = "&lt;";
        String htmlRightFaceBracket = ">";
        String plainTextRightFaceBracket = "&gt;";

        return htmlString
                .replace(htmlLeftFaceBracket, plainTextLeftFaceBracket)
                .replace(htmlRightFaceBracket, plainTextRightFaceBracket);
    }

    /**
     * The network error code sits on the first line and the message on the second.
     */
    public static String generateErrorMessage(int networkErrorCode, String errorMessage)
    {
        return networkErrorCode +
                "\n" +
                errorMessage;
    }

    /**
     * Same layout, with the second line prefixed by the error code and " - ".
     */
    public static String generateErrorMessage(int networkErrorCode, int errorCode, String errorMessage)
    {
        return networkErrorCode +
                "\n" +
                errorCode + " - " + errorMessage;
    }

    /**
     * Parse URL query parameters
     * @param query String format: "query1=value1&query2=value2"
     * @return key-value format in hash map
     */
    public static Map<String, String> parseUrlQuery(String query) {
        // Accepts either a full URL, whose query part is used, or a bare query string, which is
        // used as given when it is not a valid URL.
        Map<String, String> queryPairs;
        try {
            queryPairs = new LinkedHashMap<>();
            try
            {
                query = new URL(query).getQuery();
            }
            catch (MalformedURLException e)
            { //query is not valid URL
            }
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // Pieces without "=" are dropped and only the first "=" splits key from value, so
                // "a=1&b&c=x=y" gives {a=1, c=x=y}; a repeated key keeps the last value in the
                // position of its first occurrence.
                if(pair.contains("="))
                {
                    int idx = pair.indexOf("=");
                    queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            // URL-decoded keys and values use UTF-8; if that encoding is reported missing, an
            // empty map is returned.
            queryPairs = new HashMap<>();
        }
        return queryPairs;
    }

    /**
     * Removes every dash and colon, for example "12:34:56" becomes "123456"; other characters,
     * including T, Z and the milliseconds dot, are kept.
     */
    public static String getMediaTimeStamp(String mediaDateTime)
    {
        return mediaDateTime.replaceAll("[-:]", "");
    }

    /**
     * Prints in the zone carried by dt; getMediaTimeStamp(long) passes a UTC DateTime so its
     * output is UTC.
     */
    public static String getMediaTimeStamp(DateTime dt)
    {
        return dt.toString("yyyyMMdd'T'HHmmss.SSS'Z'");
    }

    /**
     * Follows the device's 12- or 24-hour setting from the controller's context; the 12-hour form
     * appends the locale's AM/PM marker.
     */
    public static String getDisplayTimestamp(DateTime dt) {

        if(!android.text.format.DateFormat.is24HourFormat(MainController.Companion.getInstance().getApplicationContext())) {
            return dt.toString("yyyy-MM-dd - hh:mm:ss aa", Locale.getDefault());
        }
        else {
            return dt.toString("yyyy-MM-dd - HH:mm:ss", Locale.getDefault());
        }
    }

    /**
     * Same switch as getDisplayTimestamp, but the year is left out.
     */
    public static String getDebugTimestamp(DateTime dt) {
        if(!android.text.format.DateFormat.is24HourFormat(MainController.Companion.getInstance().getApplicationContext())) {
            return dt.toString("MM-dd - hh:mm:ss aa", Locale.getDefault());
        }
        else {
            return dt.toString("MM-dd - HH:mm:ss", Locale.getDefault());
        }
    }

    public static String getMediaTimeStamp(long millis)
    {
        DateTime dt = new DateTime(millis, DateTimeZone.UTC);
        return getMediaTimeStamp(dt);
    }

    /**
     * Joins the dimensions with a comma and no spaces, for example "1920,1080".
     */
    public static String getMediaSizeStringFromDimension(int width, int height) {
        String dimension = String.valueOf(width);
        dimension = dimension + ",";
        dimension = dimension + String.valueOf(height);

        return dimension;
    }

    /**
     * Parses the compact media timestamp as UTC; input not matching the pattern makes Joda-Time
     * throw IllegalArgumentException.
     */
    public static DateTime getDateTimeFromMediaTime(String mediaDateTime)
    {
        return DateTime.parse(mediaDateTime, DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss.SSS'Z'").withZoneUTC());
    }

    /**
     * The pattern is supplied by the caller, and the text is always interpreted as UTC.
     */
    public static DateTime getDateTimeFromTimestamp(String timeStamp, String format)
    {
        org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.forPattern(format).withZoneUTC();
        return DateTime.parse(timeStamp, formatter);
    }
    
    /* Calculate the property value when the camera frame size and the camera view size are different. */
    public static SizeF getScaledSizeWithContainer(SizeF containerSize, SizeF videoFrameSize) {
        // Fits a video frame inside a container while keeping the frame's aspect ratio, touching
        // the container on at least one side.
        float videoFrameRatio = videoFrameSize.getWidth() / videoFrameSize.getHeight();
        float resultWidth = containerSize.getWidth();
        float resultHeight = containerSize.getHeight();
        // Landscape example: container 1000×800 with a 1920×1080 frame gives a ratio of about
        // 1.778, a height of round(1000 / 1.778) = 563, which fits, so the result is 1000×563.
        if (videoFrameRatio > 1) //landscape
        {
            float height = Math.round(resultWidth / videoFrameRatio);
            if (height > resultHeight) //exceed
            {
                resultWidth = Math.round(resultHeight * videoFrameRatio);
            }
            else
            {
                resultHeight = height;
            }
        }
        else if(videoFrameRatio < 1) //portrait
        {
            // Portrait example: container 1000×800 with a 1080×1920 frame gives ratio 0.5625, a
            // width of round(800 × 0.5625) = 450, which fits, so the result is 450×800.
            float width = Math.round(resultHeight * videoFrameRatio);
            if (width > resultWidth) //exceed
            {
                resultHeight = Math.round(resultWidth / videoFrameRatio);
            }
            else
            {
                resultWidth = width;
            }
        }
        else //1:1 ratio
        {
            // A square frame takes the container's shorter side for both dimensions.
            if (resultWidth/resultHeight < 1)
            {
                resultHeight = resultWidth;
            }
            else if (resultWidth/resultHeight > 1)
            {
                resultWidth = resultHeight;
            }
        }
        return new SizeF(Math.round(resultWidth), Math.round(resultHeight));
    }
    /*
        Returns status bar height
     */
    public static int getStatusBarSize(Context context) {
        // Looks up the platform's status bar height dimension by name; if no such resource exists
        // the id is 0 and the lookup throws Resources.NotFoundException.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Expects exactly seven comma-separated fields; the first is ignored and fields 1 to 6 are
     * parsed as integers in order into the TiledStreamInfo constructor.
     */
    public static TiledStream.TiledStreamInfo configureTiledStreamInfo(String tiledInfoString) throws IllegalArgumentException {
        TiledStream.TiledStreamInfo tiledStreamInfo;
        try {
            String [] tiledInfoValues = tiledInfoString.split(",");
            // A wrong field count throws IllegalArgumentException, and a non-integer field throws
            // NumberFormatException, which is a subclass of it, so callers can catch one type for
            // both.
            if (7 != tiledInfoValues.length)
            {
                throw new IllegalArgumentException();
            }
            tiledStreamInfo = new TiledStream.TiledStreamInfo(Integer.parseInt(tiledInfoValues[1]),
                    Integer.parseInt(tiledInfoValues[2]),
                    Integer.parseInt(tiledInfoValues[3]),
                    Integer.parseInt(tiledInfoValues[4]),
                    Integer.parseInt(tiledInfoValues[5]),
                    Integer.parseInt(tiledInfoValues[6]));
        }
        catch (PatternSyntaxException|NumberFormatException e) {
            throw e;
        }
        return tiledStreamInfo;
    }

    // A tertiary stream fits in a single tile in both directions
    public static boolean isTertiaryStream(TiledStream.TiledStreamInfo tiledStreamInfo)
    {
        // Uses integer division, so a 1920-wide stream with a 1920 tile width gives 1, while 3840
        // gives 2 and 1000 gives 0, and both of those make this false; a zero tile size throws
        // ArithmeticException.
        return 1 == tiledStreamInfo.width / tiledStreamInfo.maxWidth
                && 1 == tiledStreamInfo.height / tiledStreamInfo.maxHeight;
    }

    //check Valid MPD file
    public static Boolean isManifestValid(TiledStreamManifest manifest, Long csLong)
    {
        // Reports whether csLong lies inside the manifest's availability window, with both ends
        // included; csLong must use the same time unit as the manifest, and a null csLong throws
        // on unboxing.
        Boolean valid = false;
        if (manifest.getAvailabilityStartTime() != -1)
        {
            // A positive duration sets the window as start to start plus duration, so start 1000
            // and duration 500 accept 1000 through 1500.
            if (manifest.getDuration() > 0)
            {
                long currentDateTime = csLong;
                long timeRecordStart = manifest.getAvailabilityStartTime();
                long timeRecodedEnd = manifest.getAvailabilityStartTime() + (long) manifest.getDuration();
                if (timeRecordStart <= currentDateTime && timeRecodedEnd >= currentDateTime)
                {
                    valid = true;
                }
            }
            else
            {
                // Without a duration the explicit end time is used, and only when it is set (not
                // -1).
                if (manifest.getAvailabilityEndTime() != -1)
                {
                    long currentDateTimeL = csLong;
                    long timeRecordStart = manifest.getAvailabilityStartTime();
                    long timeRecodedEnd = manifest.getAvailabilityEndTime();
                    if (timeRecordStart <= currentDateTimeL && timeRecodedEnd >= currentDateTimeL)
                    {
                        valid = true;
                    }

                }
            }
        }
        return valid;
    }


    public static Boolean isStreamProviderValid(StreamProvider streamProvider, Long csLong)
    {
        // Same window test as isManifestValid but for a stream provider.
        Boolean valid = false;
        if (streamProvider.getStartTime() != -1)
        {
            if (streamProvider.getDuration() > 0)
            {
                long currentDateTime = csLong;
                long timeRecordStart = streamProvider.getStartTime();
                long timeRecodedEnd = streamProvider.getStartTime() + streamProvider.getDuration();
                if (timeRecordStart <= currentDateTime && timeRecodedEnd >= currentDateTime)
                {
                    valid = true;
                }
            }
            else
            {
                // Here the fallback window needs both start and end to be non-zero rather than the
                // end to differ from -1.
                if ( streamProvider.getStartTime()!= 0 && streamProvider.getEndtime() != 0)
                {
                    long currentDateTimeL = csLong;
                    long timeRecordStart = streamProvider.getStartTime();
                    long timeRecodedEnd = streamProvider.getEndtime();
                    if (timeRecordStart <= currentDateTimeL && timeRecodedEnd >= currentDateTimeL)
                    {
                        valid = true;
                    }

                }
            }
        }
        return valid;
    }

    /**
     * Produces the same tag format as configureTileTagWithTiledStreamInfo, so either can be used
     * to find a tile.
     */
    public static String configureTileTagWithIndex(int index)
    {
        return "TILE_" + String.valueOf(index);
    }

    public static String configureTileTagWithTiledStreamInfo(int minX, int minY, int tileWidth, int tileHeight, int columns)
    {
        // Row-major index from a tile's top-left corner, rounded so slightly off coordinates still
        // land on the right tile: minX 1280 and minY 720 with 640×360 tiles and 4 columns give row
        // 2 and column 2, so 2 × 4 + 2 = 10 and "TILE_10".
        int index = Math.round((float) minY/tileHeight)*columns+ Math.round((float)minX/tileWidth);
        return "TILE_" + String.valueOf(index);
    }

    /**
     * Returns four x,y,z vertices with z = 0 in the order top-right, top-left, bottom-right,
     * bottom-left.
     */
    public static float[] toVertex(RectF rect) {
        return new float[]{rect.right, rect.top, 0f,
                rect.left, rect.top, 0f,
                rect.right, rect.bottom, 0f,
                rect.left, rect.bottom, 0f};
    }

    // Length of the vector from the origin to the point
    public static double getDiagonal(PointF pointF) {
        return Math.sqrt(Math.pow(pointF.x, 2) + Math.pow(pointF.y, 2));
    }

    /**
     * The site's gateway socket client decides the version. A null site id, an unknown site, no
     * selected gateway, an unknown gateway or a gateway without a socket client all give
     * VERSION_LEGACY.
     */
    public static WebEndpointVersion getWebEndpointVersion(String siteID)
    {
        if (siteID == null)
        {
            return WebEndpointVersion.VERSION_LEGACY;
        }
        else
        {
            Site site = MainController.Companion.getInstance().getSite(new GidSite(siteID));

            WebEndpointVersion ret;
            if(site != null && site.getGatewaySelected() != null
                    && MainController.Companion.getInstance().getGateway(site.getGatewaySelected()) != null) {
                Gateway gateway = MainController.Companion.getInstance().getGateway(site.getGatewaySelected());
                if(gateway.getSocketClient() != null) {
                    ret = gateway.getSocketClient().getVersion();
                }
                else {
                    ret = WebEndpointVersion.VERSION_LEGACY;
                }
            }
            else
            {
                ret = WebEndpointVersion.VERSION_LEGACY;
            }
            return ret;
        }
    }

    /**
     * The gateway's gid is used as the host after the socket client's protocol; both the socket
     * client and the site's selected gateway must be non-null.
     */
    public static String computeBaseUrl(Gateway gateway, Site site)
    {
        return gateway.getSocketClient().getProtocol() + "://" + site.getGatewaySelected().getGatewayGid();
    }

    /**
     * Live stream manifest URL; the session token and camera id are inserted verbatim into the
     * query.
     */
    public static String computeMPDUrlLive(Gateway gateway, Site site, String cameraId)
    {
        return gateway.getSocketClient().getProtocol() + "://" +
                site.getGatewaySelected().getGatewayGid() + "/mt/api/rest/v1/media?" +
                "session=" + site.getSessionToken() + "&" +
                "cameraId=" + cameraId + "&" + "t=live"
                + "&format=mpd";
    }

    /**
     * Same request as computeMPDUrlLive, asking for the spkc format instead of a live MPD.
     */
    public static String computeSpkcUrl(Gateway gateway, Site site, String cameraId)
    {
        return gateway.getSocketClient().getProtocol() + "://" +
                site.getGatewaySelected().getGatewayGid() + "/mt/api/rest/v1/media?" +
                "session=" + site.getSessionToken() + "&" +
                "cameraId=" + cameraId + "&format=spkc";
    }

    /**
     * Recorded-stream manifest URL built from the gateway's own gid. It returns an empty string
     * when the gateway is unknown or its socket client has an empty protocol; the socket client
     * itself must be non-null.
     */
    public static String computeMPDUrlRecorded(GidGateway gidGateway, String sessionToken, String cameraId)
    {
        Gateway gateway = MainController.Companion.getInstance().getGateway(gidGateway);
        String mpdUrl = "";
        if (gateway != null)
        {
            String protocol = gateway.getSocketClient().getProtocol();
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(protocol))
            {
                sb.append(protocol);
                sb.append("://");
                sb.append(gateway.getGidGateway().getGatewayGid());

                sb.append("/mt/api/rest/v1/media?");
                sb.append("session=");
                sb.append(sessionToken);

                // append regarding parameters
                sb.append("&cameraId=");
                sb.append(cameraId);

                // append regarding parameters
                sb.append("&frames=");
                sb.append("fill");
            }
            return sb.toString();
        }
        return mpdUrl;
    }

    /**
     * Resolves the theme's action bar size to pixels, or 0 when the theme does not define it.
     */
    public static int getActionBarHeight(Context context)
    {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    /**
     * Highlights only the first occurrence of the keyword, matched without regard to case; "Front
     * Door" with "door" highlights characters 6 to 10, and an empty keyword or no match leaves the
     * text plain.
     */
    public static SpannableString configureSpanableString(Context context, String fullString, String keyword)
    {
        SpannableString spannableString;
        if(fullString.length() == 0)
        {
            spannableString = new SpannableString("");
        }
        else
        {
            spannableString = new SpannableString(fullString);
            if(keyword.length() != 0)
            {
                int start = fullString.toLowerCase().indexOf(keyword.toLowerCase());
                int end = start + keyword.length();
                if(NO_SUCH_OCCURRENCE != start)
                {
                    spannableString.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.highlight_yellow)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableString;
    }

    /**
     * Builds and shows the action sheet straight away; the listener receives the chosen action.
     */
    public static void showSavedviewActionBottomSheet(Context context, SavedView savedView, int selectedWallIndex, boolean shouldShowModifyCamerasOption, BottomSheetSavedViewActionListener bottomSheetSavedViewActionListener)
    {
        BottomSheetSavedViewAction bottomSheetSavedViewAction = new BottomSheetSavedViewAction(context, savedView, selectedWallIndex, shouldShowModifyCamerasOption, bottomSheetSavedViewActionListener);
        bottomSheetSavedViewAction.show();
    }

    /**
     * Passes controller qualities 1 and 2 through and maps every other value, for example 5, to 0.
     */
    public static int getStreamQuality()
    {
        int imageQuality = MainController.Companion.getInstance().getImageQuality();

        int quality = 0;
        switch (imageQuality)
        {
            case 1:
                quality = 1;
                break;
            case 2:
                quality = 2;
                break;
            default:
                quality = 0;
                break;
        }

        return quality;
    }

    /**
     * True only when the gateway's socket client is a SocketClient_6_10, which instanceof also
     * matches for subclasses, or when it connects over WebRTC.
     */
    public static boolean isPTZControlSupported(Gateway gateway)
    {
        boolean ret = true;

        if(gateway.getSocketClient() instanceof SocketClient_6_10 || gateway.getConnectiontype() == Gateway.ConnectionType.WEBRTC) {
            ret = true;
        }
        else {
            ret = false;
        }
        return ret;
    }

    /**
     * Rasterises a vector at its intrinsic size into an ARGB_8888 bitmap; a drawable with no
     * intrinsic size makes createBitmap throw IllegalArgumentException.
     */
    private static Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Bitmap drawables are decoded again from the resource, platform vector drawables are drawn
     * into a new bitmap, and any other drawable type throws IllegalArgumentException.
     */
    public static Bitmap getBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        } else if (drawable instanceof VectorDrawable) {
            bitmap = getBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }

        return bitmap;
    }

    /**
     * Opens the live stream with notification type INVALID, meaning the launch did not come from a
     * push notification.
     */
    public static void startLiveVideo(Activity sourceActivity, String cameraName, String cameraGidValue, String siteGidValue, Constant.LIVE_STREAM_INTENT notifyAction) {
        startLiveVideoWithPushNotification(sourceActivity, cameraName, cameraGidValue, siteGidValue, notifyAction, FcmMessagingService.FcmNotificationType.INVALID);
    }

    public static void startLiveVideoWithPushNotification(Activity sourceActivity, String cameraName, String cameraGidValue, String siteGidValue, Constant.LIVE_STREAM_INTENT notifyAction, FcmMessagingService.FcmNotificationType notificationType) {
        Intent intent = new Intent(sourceActivity, CameraStreamActivity.class);
        // Video type 0 is live, and the start time is the moment of launch; both enums are passed
        // as ordinals, so the receiving activity must read them against the same declaration
        // order.
        intent.putExtra("typeVideo", 0);
        intent.putExtra("nameCamera", cameraName);
        intent.putExtra("idCamera", cameraGidValue);
        intent.putExtra("idSite", siteGidValue);
        intent.putExtra("timeRecordedStartTime", DateTime.now());
        intent.putExtra("intercomAction", notifyAction.ordinal());
        intent.putExtra("notificationType", notificationType.ordinal());
        int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        intent.setFlags(flag);

        sourceActivity.startActivity(intent);
    }

    /**
     * Fades the view between full and 70% opacity forever; it keeps running until the view's
     * animation is cleared or replaced.
     */
    public static void applyFlashingAnimation(View view)
    {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.7f);
        animation.setDuration(ANIMATION_FLASHING_INTERVAL);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);

        view.startAnimation(animation);
    }

    /**
     * Sort list by searching string
     * @param savedViews
     * @param cameras
     * @param textToSearch
     * @param localeUsed
     * @param comparator
     * @return CameraListSearchResult object
     */
    public static CameraListSearchResult sortCameraList(ArrayList<SavedView> savedViews,
                                                        ArrayList<Camera> cameras,
                                                        String textToSearch,
                                                        Locale localeUsed,
                                                        Comparator<Camera> comparator)
    {
        // A blank or whitespace-only query returns every camera and saved view. Otherwise a camera
        // matches when its name, model, location or site name contains the lower-cased, trimmed
        // query.
        ArrayList<Camera> cameraList = new ArrayList<>();
        ArrayList<SavedView> savedViewList = new ArrayList<>();

        String query = textToSearch.toLowerCase(localeUsed).trim();
        if (query != null && query.length() != 0) {
            //search for camera
            for (Camera camera: cameras) {
                //case insensitive filter
                String cameraNameStr = camera.getName().toLowerCase(localeUsed);
                // Model and location must be non-null, since they are lower-cased without a check;
                // a camera whose site is unknown simply has no site name to match.
                String cameraModelStr = camera.getModel().toLowerCase(localeUsed);
                String cameraLocationStr = camera.getLocation().toLowerCase(localeUsed);

                String gatewayNameStr = "";
                Site site = MainController.Companion.getInstance().getSite(new GidSite(camera.getGidCamera().getServerGid()));
                if (null != site) {
                    gatewayNameStr = site.getName().toLowerCase(localeUsed);
                }

                Boolean cameraNameFound = cameraNameStr.contains(query);
                Boolean cameraModelStrFound = cameraModelStr.contains(query);
                Boolean serverNameFound = gatewayNameStr.contains(query);
                Boolean cameraLocationFound = cameraLocationStr.contains(query);

                if (cameraNameFound || serverNameFound || cameraLocationFound || cameraModelStrFound) {
                    cameraList.add(camera);
                }
            }

            // A saved view matches on its own name or on any panel's camera name, and is added
            // only once; the ids of matching panels are written into the saved view's own list, so
            // this method changes the objects passed in.
            for (SavedView savedView: savedViews) {
                ArrayList<Integer> searchResultPanelIds
                        = savedView.getSearchResultPanelIds();
                // Ids from the previous search are cleared first, so they never linger; the
                // blank-query branch clears them too.
                searchResultPanelIds.clear();
                boolean isAdded = false;
                if (savedView.getName().toLowerCase(localeUsed).contains(query)) {
                    savedViewList.add(savedView);
                    isAdded = true;
                }

                for (SVPanel panel : savedView.getPanels()) {
                    if(panel.getCamera().getName().toLowerCase(localeUsed).contains(query)) {
                        searchResultPanelIds.add(panel.getId());
                        if (!isAdded) {
                            savedViewList.add(savedView);
                            isAdded = true;
                        }
                    }
                }
            }
        } else {
            cameraList.addAll(cameras);
            savedViewList.addAll(savedViews);
            for (SavedView savedView : savedViews) {
                savedView.getSearchResultPanelIds()
                        .clear();
            }
        }
        // Saved views sort by their natural order and cameras by the supplied comparator, after
        // filtering.
        Collections.sort(savedViewList);
        Collections.sort(cameraList, comparator);

        return new CameraListSearchResult(cameraList, savedViewList);
    }

    /**
     * Both lookups go through the application instance, so they work without a caller context.
     */
    public static String getString(int resId) {
        return ACCApplication.getInstance().getString(resId);
    }

    public static int getColor(int resId) {
        return ACCApplication.getInstance().getColor(resId);
    }

    /**
     * Relies on the declaration order of WebEndpointVersion: any version declared at or after
     * VERSION_6_12, the legacy fallback excluded, is treated as supported.
     */
    public static boolean isSwitchToRecordedSupported(String siteID)
    {
        return (WebEndpointVersion.VERSION_6_12.ordinal() <= getWebEndpointVersion(siteID).ordinal());
    }

    /**
     * Returns the text after the first '@', so "a@b@c" gives "b@c"; a string without '@' gives
     * null and an empty domain is returned as "".
     */
    public static String getDomain(String email) {
        int index = email.indexOf('@');
        if(NO_SUCH_OCCURRENCE == index) {
            return null;
        }
        // skip '@'
        return email.substring(index + 1);
    }

    /**
     * Uses the same ordinal threshold as isSwitchToRecordedSupported.
     */
    public static boolean isRecordedTimelineSupported(String siteID)
    {
        return (WebEndpointVersion.VERSION_6_12.ordinal() <= getWebEndpointVersion(siteID).ordinal());
    }

    /**
     * All four edges are tied to the parent, which centres a view of the given size in a
     * ConstraintLayout.
     */
    public static ConstraintLayout.LayoutParams getLayoutParamsCenterInParent(int with, int height) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(with, height);
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        return layoutParams;
    }

    /**
     * Maps the three fisheye mount perspectives to the player's values, and every other
     * perspective to DEFAULT.
     */
    public static AMPCameraPerspective getAMPCameraPerspective(CameraPerspective cameraPerspective) {
        switch (cameraPerspective) {
            case CEILING:
                return AMPCameraPerspective.FISHEYE_CEILING;
            case WALL:
                return AMPCameraPerspective.FISHEYE_WALL;
            case FLOOR:
                return AMPCameraPerspective.FISHEYE_FLOOR;
            default:
                return AMPCameraPerspective.DEFAULT;
        }
    }

    public static String getTimelineScope(int markerPeriod) {
        // Only exact periods match: 60 and 36 minutes map to "1000_SECONDS", 12 and 6 minutes to
        // "100_SECONDS", 3 and 1 minute to "10_SECONDS", and anything else, such as 30 minutes, to
        // "1_SECOND".
        if (markerPeriod == 60 * 60 * 1000){
            return "1000_SECONDS";
        }else if (markerPeriod == 36 * 60 * 1000){
            return "1000_SECONDS";
        }else if (markerPeriod == 12 * 60 * 1000){
            return "100_SECONDS";
        }else if (markerPeriod == 6 * 60 * 1000){
            return "100_SECONDS";
        }else if (markerPeriod == 3 * 60 * 1000){
            return "10_SECONDS";
        }else if (markerPeriod == 1 * 60 * 1000){
            return "10_SECONDS";
        } else {
            return "1_SECOND";
        }
    }
}
