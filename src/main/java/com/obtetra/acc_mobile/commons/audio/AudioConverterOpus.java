package com.obtetra.acc_mobile.commons.audio;

import com.obtetra.libopus.OpusDecoder;
import com.obtetra.libopus.OpusEncoder;

public class AudioConverterOpus {
  private OpusEncoder mOpusEncoder;
  private OpusDecoder mOpusDecoder;

  public AudioConverterOpus() {
    // setup OPUS encoder
    mOpusEncoder = new OpusEncoder();
    mOpusEncoder.initDefault();

    // setup OPUS decoder
    mOpusDecoder = new OpusDecoder();
    mOpusDecoder.initDefault();
  }

  /** The encoder requires 48000 Hz PCM data */

  public static short[] resample44100To48000(short[] shortBuffer) {
    short[] shortOutputBuffer =
        new short[(int) Math.ceil(shortBuffer.length * 48000.0 / 44100.0)];
    for (int i = 0; i < shortOutputBuffer.length; i++) {
      double srcPos = i * 44100.0 / 48000.0;
      int idx = (int) srcPos;
      double frac = srcPos - idx;
      int next = Math.min(idx + 1, shortBuffer.length - 1);
      shortOutputBuffer[i] =
          (short) Math.round(shortBuffer[idx] * (1 - frac) + shortBuffer[next] * frac);
    }
    return shortOutputBuffer;
  }

  /**
   * 960 samples at 48 kHz is 20 ms; 2 bytes each, single channel.
   */
  public int getOpusFrameSizeInBytes() {
    /* Samples per frame * sizeof(short) */
    /* 960 * 2 */
    return 1920;
  }

  public int getBufferSizeForOpusDecoding() {
    return PCM_BUFFER_SIZE;
  }

  /**
   * Returns ceil(MAX_FRAME_SIZE * sampleSizeInBytes * dataSamplingRate / opusSamplingRate) in
   * float precision: 2, 44100 and 48000 give 1764.
   */
  public int getInputBufferSizeToRecordOneFrameOfOpus(
      int sampleSizeInBytes, int dataSamplingRate, int opusSamplingRate) {
    double sourceSamplingRatio =
        (float) dataSamplingRate / (float) opusSamplingRate;
    return (int) Math.ceil(MAX_FRAME_SIZE * sampleSizeInBytes * sourceSamplingRatio);
  }

  /** Number of samples in one Opus frame */
  private static final int MAX_FRAME_SIZE = 960;

  /** Size in bytes of one frame of 16-bit PCM data */
  private static final int PCM_BUFFER_SIZE = 1920;

  /**
   * Decodes the Opus data contained in a byte buffer
   *
   * @param opusBuf input buffer for Opus data
   * @param outBuf output buffer for raw PCM data
   * @return number of bytes in raw PCM output buffer
   */
  public int decodeFromOpus(byte[] opusBuf, byte[] outBuf) {
    // outBuf must hold at least PCM_BUFFER_SIZE bytes for one 960-sample frame.
    return mOpusDecoder.decode(opusBuf, outBuf, MAX_FRAME_SIZE);
  }

  /**
   * Decodes the Opus data contained in a byte buffer
   *
   * @param opusBuf input buffer for Opus data
   * @param outBuf output buffer for raw PCM data
   * @return number of bytes in raw PCM output buffer
   */
  public int decodeFromOpus(byte[] opusBuf, short[] outBuf) {
    return mOpusDecoder.decode(opusBuf, outBuf, MAX_FRAME_SIZE);
  }

  /**
   * Encodes the raw PCM data contained in a short buffer
   *
   * @param inBuf input buffer for raw PCM data
   * @param encBuf output buffer for Opus data
   * @return number of bytes in the encoded output buffer
   */
  public int encodeToOpus(short[] inBuf, byte[] encBuf) {
    // inBuf must supply one full frame of MAX_FRAME_SIZE samples.
    return mOpusEncoder.encode(inBuf, MAX_FRAME_SIZE, encBuf);
  }

  /**
   * Encodes the raw PCM data contained in a byte buffer
   *
   * @param inBuf input buffer for raw PCM data
   * @param encBuf output buffer for Opus data
   * @return number of bytes in the encoded output buffer
   */
  public int encodeToOpus(byte[] inBuf, byte[] encBuf) {
    return mOpusEncoder.encode(inBuf, MAX_FRAME_SIZE, encBuf);
  }

  /** Clean up native library resources of the encoder. */
  void close() {
    mOpusEncoder.close();
  }

  @Override
  protected void finalize() throws Throwable {
    // Runs only when the collector finalizes this object, so native release timing is not
    // predictable.
    close();
    super.finalize();
  }
}
