/*
 * Pairs an AudioMediaFormat with an integer SSRC and turns both into text: a media-type string
 * chosen per format and the SSRC in hex; the public constants hold header key names.
 */
package com.obtetra.acc_mobile.commons.audio;

public class AudioConfiguration
{
    public static final String HEADER_KEY_SSRC = "X-avg-ssrc";
    public static final String HEADER_KEY_MEDIA_SEQUENCE = "X-avg-media-sequence";
    public static final String HEADER_KEY_MEDIA_TIMESTAMP = "X-avg-media-timestamp";
    public static final String HEADER_KEY_PAYLOAD_TYPE = "X-avg-payload-type";
    public static final String HEADER_KEY_CACHE_CONTROL = "Cache-Control";
    public static final String HEADER_KEY_PRAGMA = "Pragma";
    private static final String AUDIO_FORMAT_PCMU = "audio/basic";
    private static final String AUDIO_FORMAT_PCMA = "audio/PCMA";
    private static final String AUDIO_FORMAT_L16 = "audio/L16";

    private int m_ssrc;
    private AudioMediaFormat m_audioFormat;

    public AudioConfiguration(AudioMediaFormat format, int ssrc)
    {
        m_audioFormat = format;
        m_ssrc = ssrc;
    }

    public AudioMediaFormat getAudioFormat()
    {
        return this.m_audioFormat;
    }

    public String getAudioFormatString()
    {
        // PCMU keeps this default, as does any constant without its own case below; a null format
        // makes the switch throw NullPointerException.
        String formatString = AUDIO_FORMAT_PCMU;
        switch (m_audioFormat) {
            case PCMA:
                formatString = AUDIO_FORMAT_PCMA;
                break;
            case L16:
                formatString = AUDIO_FORMAT_L16;
                break;
            default:
                break;
        }
        return formatString;
    }

    public int getSsrc()
    {
        return this.m_ssrc;
    }

    public String getSsrcString()
    {
        // Prints the value as unsigned hex without leading zeros: 255 gives "ff", -1 gives
        // "ffffffff".
        return Integer.toHexString(this.m_ssrc);
    }
}
