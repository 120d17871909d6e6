/*
 * Stores the app's settings in a private SharedPreferences file, and the credential JSON in a
 * separate encrypted preferences file. Each setting is a static getter/setter pair. The getter
 * opens the plain store through getSharedPreferences and reads a key whose name comes from a
 * string resource, falling back to a fixed default. The setter takes a fresh editor, puts the
 * value and calls apply. Only the two non-legacy credential methods use
 * getEncryptedSharedPreference, and only they declare GeneralSecurityException and IOException.
 * The class holds no state, so every call looks up the preferences again from the Context it is
 * given.
 */
package com.obtetra.acc_mobile.commons;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.dialog.BottomSheetCameraFilter;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Holds only static members; each accessor needs a Context because both the preference file names
 * and the keys are resolved from resources at call time.
 */
public class Settings {
	/**
	 * Returned by getFcmToken when no token has been stored, so callers see this text rather than
	 * null; storing this same text through setFcmToken reads back as if no token were set.
	 */
	public static final String INVALID_FCM_TOKEN = "INVALID_FCM_TOKEN";
	/**
	 * Streaming quality levels stored as ints by the Wi-Fi and cellular setters; the setters
	 * accept any int, so values outside 0..2 are stored unchanged.
	 */
	public static final int STREAMING_QUALITY_LOW = 0;
	public static final int STREAMING_QUALITY_AUTO = 1;
	/**
	 * AUTO (1) is the default that getWifiQuality and getCellularQuality return before anything
	 * has been saved.
	 */
	public static final int STREAMING_QUALITY_HIGH = 2;

	/**
	 * Push service choices stored as ints; PRODUCTION (0) is what getPushService returns when the
	 * key is absent, and setPushService does not check the range.
	 */
	public static final int PUSH_SERVICE_PRODUCTION = 0;
	public static final int PUSH_SERVICE_STAGING = 1;
	public static final int PUSH_SERVICE_INTEGRATION = 2;

    /**
     * Name of the encrypted file, which is separate from the plain file named by
     * R.string.sharedpref_key. Because of this, the credential key can exist in both files without
     * one overwriting the other.
     */
    private static final String SECRET_SHARED_PREF_FILE_NAME = "secret_shared_prefs";

    /**
     * Returns the saved Wi-Fi streaming quality, or STREAMING_QUALITY_AUTO when none is stored.
     */
    public static int getWifiQuality(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getInt(context.getString(R.string.sharedpref_wifi_quality), STREAMING_QUALITY_AUTO);
	}
	public static void setWifiQuality(Context context, int wifiQuality) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putInt(context.getString(R.string.sharedpref_wifi_quality), wifiQuality);
		// apply updates the in-memory map at once and writes to disk in the background, so a
		// getter called right after sees the new value even before it is persisted.
		editor.apply();
	}

	/**
	 * Same scheme as the Wi-Fi quality, under its own key, also defaulting to AUTO.
	 */
	public static int getCellularQuality(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getInt(context.getString(R.string.sharedpref_cellular_quality), STREAMING_QUALITY_AUTO);
	}

	public static void setCellularQuality(Context context, int cellularQuality) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putInt(context.getString(R.string.sharedpref_cellular_quality), cellularQuality);
		editor.apply();
	}

	/**
	 * Camera filter is kept as text; when nothing is stored, the default is whatever
	 * String.valueOf produces for CameraFilter.SITE_NAME.
	 */
	public static String getCameraFilter(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getString(
				context.getString(R.string.sharedpref_camera_filter),
				String.valueOf(
						BottomSheetCameraFilter.CameraFilter.SITE_NAME
				)
		);
	}

	/**
	 * Stores the filter text as given. To match the default read by getCameraFilter, callers must
	 * write the same textual form that String.valueOf gives for a CameraFilter value.
	 */
	public static void setCameraFilter(Context context, String cameraFilter) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putString(context.getString(R.string.sharedpref_camera_filter), cameraFilter);
		editor.apply();
	}

    /**
     * Returns the cached system catalog JSON, or null when it has never been saved, so callers
     * must handle null before parsing.
     */
    public static String getSystemCatalogStateJson(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getString(context.getString(R.string.sharedpref_system_catalog), null);
    }

    public static void setSystemCatalogStateJson(Context context, String systemCatalogJson) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putString(context.getString(R.string.sharedpref_system_catalog), systemCatalogJson);
		editor.apply();
	}

    /**
     * Reads the credential JSON from the plain, unencrypted file under the same key resource that
     * the encrypted store uses; returns null when absent.
     */
    public static String getCredentialStateJsonLegacy(Context context) {
        SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
        return sharedPreferences.getString(context.getString(R.string.sharedpref_credential_store), null);
    }

    /**
     * Writes credential JSON to the unencrypted file; nothing here touches the encrypted copy, so
     * the two can hold different values.
     */
    public static void setCredentialStateJsonLegacy(Context context,String credentialsJson) {
        SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
        editor.putString(context.getString(R.string.sharedpref_credential_store), credentialsJson);
        editor.apply();
    }

    /**
     * Opens the encrypted store on every call, so key or file errors appear here as
     * GeneralSecurityException or IOException; returns null when no credentials are stored.
     */
    public static String getCredentialStateJson(Context context) throws GeneralSecurityException, IOException {
        SharedPreferences sharedPreferences = Settings.getEncryptedSharedPreference(context);
        return sharedPreferences.getString(context.getString(R.string.sharedpref_credential_store), null);
    }

    /**
     * Any exception is thrown while the encrypted store is being built, before putString runs, so
     * a failure leaves the stored credentials unchanged.
     */
    public static void setCredentialStateJson(Context context,String credentialsJson) throws GeneralSecurityException, IOException {
        SharedPreferences.Editor editor = Settings.getEncryptedSharedPreferenceEditor(context);
        editor.putString(context.getString(R.string.sharedpref_credential_store), credentialsJson);
        editor.apply();
    }

	/**
	 * False until setGcmSentTokenStatus stores true.
	 */
	public static boolean getGcmSentTokenStatus(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_gcm_sent_token), false);
	}

	public static void setGcmSentTokenStatus(Context context, boolean gcmSentTokenStatus) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_gcm_sent_token), gcmSentTokenStatus);
		editor.apply();
	}

	/**
	 * False until the user's acceptance is stored.
	 */
	public static boolean getTermsAccepted(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_terms_accepted), false);
	}

	public static void setTermsAccepted(Context context, boolean termsAccepted) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_terms_accepted), termsAccepted);
		editor.apply();
	}

	/**
	 * Returns 0 when no version has been recorded.
	 */
	public static int getAppVersionPrivacyCheck(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getInt(context.getString(R.string.sharedpref_app_version_privacy_check), 0);
	}

	public static void setAppVersionPrivacyCheck(Context context, int appVersionPrivacyCheck) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putInt(context.getString(R.string.sharedpref_app_version_privacy_check), appVersionPrivacyCheck);
		editor.apply();
	}

	/**
	 * Data collection is off (false) until it is explicitly enabled.
	 */
	public static boolean getDataCollectionEnable(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_data_collection), false);
	}

	public static void setDataCollectionEnable(Context context, boolean dataCollectionEnable) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_data_collection), dataCollectionEnable);
		editor.apply();
	}

	/**
	 * Unlike most flags here, this defaults to true, so video analytics stays on unless false is
	 * stored.
	 */
	public static boolean getVideoAnalyticsEnable(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_video_analytics), true);
	}

	public static void setVideoAnalyticsEnable(Context context, boolean videoAnalyticsEnable) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_video_analytics), videoAnalyticsEnable);
		editor.apply();
	}

	/**
	 * Defaults to true, so HTTPS is on unless false has been saved.
	 */
	public static boolean getHttpsEnable(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_https), true);
	}

	public static void setHttpsEnable(Context context, boolean httpsEnable) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_https), httpsEnable);
		editor.apply();
	}

	/**
	 * Returns PUSH_SERVICE_PRODUCTION when the key is absent.
	 */
	public static int getPushService(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getInt(context.getString(R.string.sharedpref_push_service), PUSH_SERVICE_PRODUCTION);
	}

	public static void setPushService(Context context, int pushServiceFlavor) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putInt(context.getString(R.string.sharedpref_push_service), pushServiceFlavor);
		editor.apply();
	}

	/**
	 * Debug overlay defaults to hidden (false).
	 */
	public static boolean getDebugOverlayShown(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_debug_overlay), false);
	}

	public static void setDebugOverlayShown(Context context, boolean showOverlay) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_debug_overlay), showOverlay);
		editor.apply();
	}

	/**
	 * Defaults to false, so site reconnect stays enabled unless true is stored.
	 */
	public static boolean getShouldDisableSiteReconnect(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_disable_site_reconnect), false);
	}

	public static void setShouldDisableSiteReconnect(Context context, boolean turnOn) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_disable_site_reconnect), turnOn);
		editor.apply();
	}

	/**
	 * The key comes from R.string.always_show_developer_options rather than a sharedpref_
	 * resource; renaming that string changes the stored key and drops any saved value.
	 */
	public static boolean getAlwaysShowDeveloperOptions(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.always_show_developer_options), false);
	}

	public static void setAlwaysShowDeveloperOptions(Context context, boolean showDevOptions) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.always_show_developer_options), showDevOptions);
		editor.apply();
	}

	/**
	 * Enables the override whose value is stored separately by setForceTurnIdleTime; defaults to
	 * false.
	 */
	public static boolean getForceTurnIdleTimeEnabled(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_force_turn_idle_time_enabled), false);
	}

	public static void setForceTurnIdleTimeEnabled(Context context, boolean forceEnabled) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_force_turn_idle_time_enabled), forceEnabled);
		editor.apply();
	}

	/**
	 * Returns 0 when no idle time has been stored.
	 */
	public static long getForceTurnIdleTime(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getLong(context.getString(R.string.sharedpref_force_turn_idle_time), 0);
	}

	/**
	 * The parameter is a boxed Long that putLong unboxes, so passing null throws
	 * NullPointerException before anything is written.
	 */
	public static void setForceTurnIdleTime(Context context, Long forceTIT) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putLong(context.getString(R.string.sharedpref_force_turn_idle_time), forceTIT);
		editor.apply();
	}

	/**
	 * Defaults to false when never set.
	 */
	public static boolean getForceAcsCookieToExpiredEnabled(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_force_acs_cookie_to_expire_enabled), false);
	}

	public static void setForceAcsCookieToExpiredEnabled(Context context, boolean forceDate) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_force_acs_cookie_to_expire_enabled), forceDate);
		editor.apply();
	}

	/**
	 * Returns 0 until a count is stored.
	 */
	public static int getGatewayCount(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getInt(context.getString(R.string.sharedpref_firebase_gateway_count), 0);
	}

	public static void setGatewayCount(Context context, int gatewayCount) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putInt(context.getString(R.string.sharedpref_firebase_gateway_count), gatewayCount);
		editor.apply();
	}

	/**
	 * Returns 0 until a count is stored, under a key separate from the gateway count.
	 */
	public static int getSiteCount(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getInt(context.getString(R.string.sharedpref_firebase_site_count), 0);
	}

	public static void setSiteCount(Context context, int siteCount) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putInt(context.getString(R.string.sharedpref_firebase_site_count), siteCount);
		editor.apply();
	}

	/**
	 * Defaults to true, so screen lock is prevented unless false is stored.
	 */
	public static boolean getPreventScreenLock(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_prevent_screen_lock), true);
	}

	public static void setPreventScreenLock(Context context, boolean preventScreenLock) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_prevent_screen_lock), preventScreenLock);
		editor.apply();
	}

	/**
	 * IPv6 stays allowed (false) by default.
	 */
	public static boolean getDisableIPv6(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_disable_ipv6), false);
	}

	public static void setDisableIPv6(Context context, boolean disableIPv6) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_disable_ipv6), disableIPv6);
		editor.apply();
	}

	/**
	 * UDP stays allowed (false) by default.
	 */
	public static boolean getDisableUDP(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_disable_udp), false);
	}

	public static void setDisableUDP(Context context, boolean disableUDP) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_disable_udp), disableUDP);
		editor.apply();
	}

	/**
	 * JPEG polling stays enabled (false) by default.
	 */
	public static boolean getDisableJPEGPoll(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_jpegpoll_disable), false);
	}

	public static void setDisableJPEGPoll(Context context, boolean disableImagePolling) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_jpegpoll_disable), disableImagePolling);
		editor.apply();
	}

	/**
	 * Shares its key, R.string.sharedpref_video_dimen_supported, with
	 * getVideoDimenSupportedByDevice even though the method names differ; the string is stored as
	 * given.
	 */
	public static void setMaxResolutionSupportedByDevice(Context context, String maxResolution) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putString(context.getString(R.string.sharedpref_video_dimen_supported), maxResolution);
		editor.apply();
	}

	/**
	 * Returns an empty string rather than null when no resolution has been stored.
	 */
	public static String getVideoDimenSupportedByDevice(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getString(context.getString(R.string.sharedpref_video_dimen_supported), "");
	}

	/**
	 * Returns INVALID_FCM_TOKEN instead of null when no token is saved.
	 */
	public static String getFcmToken(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getString(context.getString(R.string.sharedpref_fcm_token), INVALID_FCM_TOKEN);
	}

	public static void setFcmToken(Context context, String fcmToken) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putString(context.getString(R.string.sharedpref_fcm_token), fcmToken);
		editor.apply();
	}

	/**
	 * False until an invalid-credential error is recorded with the setter.
	 */
	public static boolean getDidReceiveACSInvalidCredentialError(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_acs_invalid_credentials), false);
	}

	public static void setDidReceiveACSInvalidCredentialError(Context context, boolean didReceiveACSInvalidCredentialError) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_acs_invalid_credentials), didReceiveACSInvalidCredentialError);
		editor.apply();
	}

	/**
	 * Defaults to true, so re-login on error applies unless false is stored.
	 */
	public static boolean getShouldRelogACSOnError(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_acs_should_relog_acs_on_error), true);
	}

	public static void setShouldRelogACSOnError(Context context, boolean shouldRelogACSOnError) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_acs_should_relog_acs_on_error), shouldRelogACSOnError);
		editor.apply();
	}

	/**
	 * Flag defaults to false; only a boolean is kept here, not the password itself.
	 */
	public static boolean getBlueSavedPassword(Context context) {
		SharedPreferences sharedPreferences = Settings.getSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.sharedpref_blue_saved_password_flag), false);
	}

	public static void setBlueSavedPassword(Context context, boolean savedPassword) {
		SharedPreferences.Editor editor = Settings.getSharedPreferencesEditor(context);
		editor.putBoolean(context.getString(R.string.sharedpref_blue_saved_password_flag), savedPassword);
		editor.apply();
	}

	/**
	 * Returns a new editor on each call, so each setter above commits its own single-key edit. To
	 * write several keys in one apply, use this editor directly.
	 */
	public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
		return Settings.getSharedPreferences(context).edit();
	}
	/**
	 * Opens the plain file named by R.string.sharedpref_key in MODE_PRIVATE; Android returns the
	 * same instance for a given name within a process, so repeated calls share one in-memory map.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(context.getString(R.string.sharedpref_key), Context.MODE_PRIVATE);
	}

    /**
     * Builds the encrypted preferences on every call, so each credential read or write repeats the
     * key lookup and setup work.
     */
    public static SharedPreferences getEncryptedSharedPreference(Context context) throws GeneralSecurityException, IOException {
        // Creates the AES256-GCM master key in the Android Keystore on first use and otherwise
        // reuses it; the alias returned identifies that key.
        String secretMasterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        // Preference names are encrypted with AES256-SIV, which is deterministic, so the same key
        // name always maps to the same stored entry; values use AES256-GCM.
        SharedPreferences mySharedPrefs = EncryptedSharedPreferences.create(
                        SECRET_SHARED_PREF_FILE_NAME,
                        secretMasterKeyAlias,
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
        return mySharedPrefs;
    }

    /**
     * Opens a fresh encrypted store and returns its editor, so it can throw the same exceptions as
     * getEncryptedSharedPreference.
     */
    public static SharedPreferences.Editor getEncryptedSharedPreferenceEditor(Context context) throws GeneralSecurityException, IOException {
        return Settings.getEncryptedSharedPreference(context).edit();
    }


}
