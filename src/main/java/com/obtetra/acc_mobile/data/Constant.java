/*
 * Groups app-wide enums and fixed strings: audio and intercom states, live stream launch intents,
 * audio content types usable by Gson and OkHttp, web endpoint versions, and instance selection
 * from a URL resource id.
 */
package com.obtetra.acc_mobile.data;

import com.obtetra.acc_mobile.R;
import com.google.gson.annotations.SerializedName;

import okhttp3.MediaType;

public final class Constant {

    public enum AUDIO_STATE {
        ON,
        OFF,
        LOADING
    }

    public enum LIVE_STREAM_INTENT {
        DEFAULT,
        INTERCOM_ANSWER,
        INTERCOM_PENDING,
        PUSH_NOTIFICATION;

        /**
         * Maps 1, 2 and 3 to the intercom and push values; any other number, including 0 or
         * negatives, yields DEFAULT.
         */
        public static LIVE_STREAM_INTENT fromInteger(int x) {
            switch(x) {
                case 1:
                    return INTERCOM_ANSWER;
                case 2:
                    return INTERCOM_PENDING;
                case 3:
                    return PUSH_NOTIFICATION;
            }
            return DEFAULT;
        }
    }

    public enum INTERCOM_ACTION {
        ANSWER,
        IGNORE,
        VIEW
    }

    public enum AudioContentType {
        /**
         * Gson writes the lowercase value and also accepts the listed capitalized spellings when
         * reading.
         */
        @SerializedName(value = "audio/pcmu", alternate = {"audio/PCMU", "audio/Pcmu"})
        MEDIA_TYPE_PCMU("audio/pcmu"),

        @SerializedName(value = "audio/opus", alternate = {"audio/OPUS", "audio/Opus"})
        MEDIA_TYPE_OPUS("audio/opus");

        String type;

        AudioContentType(String type) {
            this.type = type;
        }

        /**
         * Matches the stored type string without regard to case, so audio/OPUS returns
         * MEDIA_TYPE_OPUS. An unknown string returns null, and a null argument throws
         * NullPointerException.
         */
        public static AudioContentType fromString(String type) {
            for (AudioContentType audioContentType : AudioContentType.values()) {
                if (type.equalsIgnoreCase(audioContentType.type)) {
                    return audioContentType;
                }
            }
            return null;
        }

        public MediaType toMediaType() {
            return MediaType.parse(type);
        }

        public String getType() {
            return type;
        }
    }

    public enum WebEndpointVersion {
        VERSION_LEGACY,
        VERSION_6_8,
        VERSION_6_10,
        VERSION_6_12,
        VERSION_6_14,
        VERSION_6_14_4,
        VERSION_7,
        VERSION_7_12_6
    }

    public enum BLUE_INSTANCE {
        PRODUCTION,
        QA,
        DEBUG,
        USER_DEFINED;

        /**
         * Compares resource ids, not URL text; any id other than the three known URL resources
         * yields USER_DEFINED.
         */
        public static BLUE_INSTANCE fromResourceString(int resId) {
            if(resId == R.string.acs_url_production) {
                return PRODUCTION;
            }
            if(resId == R.string.acs_url_qa) {
                return QA;
            }
            if(resId == R.string.acs_url_debug) {
                return DEBUG;
            }
            return USER_DEFINED;
        }
    }

    public static final String BLUE_GATEWAY_NAME = "Obtetra Cloud Services";
    public static final String BLUE_GATEWAY_NAME_SHORT = "ACS";
    public static final String BLUE_GATEWAY_PORT = "N/A";

}
