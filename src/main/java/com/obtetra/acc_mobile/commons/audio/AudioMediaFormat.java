/*
 * Lists three audio encodings, each with a fixed integer code from toInt: PCMU 0, PCMA 1, L16 2.
 */
package com.obtetra.acc_mobile.commons.audio;

public enum AudioMediaFormat
{
    PCMU(0),
    PCMA(1),
    L16(2);

    private final int mValue;
    AudioMediaFormat(int value)
    {
        this.mValue = value;
    }
    public int toInt()
    {
        return this.mValue;
    }

}
