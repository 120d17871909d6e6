/*
 * Bundles one block of audio bytes with its sequence number and timestamp; the array is stored and
 * returned without copying, so holder and caller share it.
 */
package com.obtetra.acc_mobile.commons.audio;

public class AudioData
{
    private byte[] mData;
    private int mSequenceNumber;
    private long mTimestamp;

    public AudioData(byte[] data, int sequence, long timestamp)
    {
        this.mData = data;
        this.mSequenceNumber = sequence;
        this.mTimestamp = timestamp;
    }

    public byte[] getData()
    {
        return this.mData;
    }

    public int getSequenceNumber()
    {
        return mSequenceNumber;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }
}
