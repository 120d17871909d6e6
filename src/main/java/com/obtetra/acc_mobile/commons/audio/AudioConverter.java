package com.obtetra.acc_mobile.commons.audio;

public class AudioConverter
{
    private static final int AUDIO_FORMAT_FREQUENCY_IN = 48000;
    private static final int AUDIO_FORMAT_FREQUENCY_OUT = 8000;
    private static final short ULAW_BIAS = 33;
    private static final short ULAW_CLIP = 8159;
    private static final short[] SEGMENT_UEND = { 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF };

    private final byte[] mPCMULookupTable;

    public AudioConverter()
    {
        mPCMULookupTable = initializePcmuLookupTable();
    }

    /**
     * outputSize counts output samples; inputSize is only checked to be positive. The input must
     * hold 12 bytes per output sample, mbuffer8kPcm16 2*outputSize bytes and buffer8kPcmu
     * outputSize bytes.
     */
    public void convert48kPCM16To8kPCMU16(byte[] buffer48kPcm16, byte[] mbuffer8kPcm16, byte[] buffer8kPcmu, int inputSize, int outputSize)
    {
        if (inputSize > 0 && outputSize > 0) {
            short sample;
            byte lsbSample;
            byte msbSample;
            int inputIndex = 0;

            // downsample/decimate data to 8kHz
            // loop unroll to process two bytes/sample at a time
            for (int outIndex = 0; outIndex < outputSize; outIndex++) {
                // Samples are little-endian: low byte first.
                lsbSample = buffer48kPcm16[inputIndex * 2];
                msbSample = buffer48kPcm16[inputIndex * 2 + 1];
                mbuffer8kPcm16[outIndex * 2] = lsbSample;
                mbuffer8kPcm16[outIndex * 2 + 1] = msbSample;

                // One input sample in 6: 48000 / 6 = 8000 Hz.
                inputIndex += AUDIO_FORMAT_FREQUENCY_IN / AUDIO_FORMAT_FREQUENCY_OUT;

                sample = (short)((msbSample << 8) | (lsbSample & 0xFF));
                // Masking to 0xFFFF turns the signed sample into the table index built from
                // (short)index.
                buffer8kPcmu[outIndex] = mPCMULookupTable[sample & 0xFFFF];
            }
        }
    }

    private byte[] initializePcmuLookupTable()
    {
        // One entry per 16-bit pattern, 64 KiB per converter.
        byte[] table = new byte[65536];
        for (int index = 0; index < table.length; index++)
        {
            table[index] = linear2ulaw((short)index);
        }

        return table;
    }

    private static byte linear2ulaw(short pcm_val)	/* 2's complement (16-bit range) */
    {
	/*
	 * G.711 mu-law encoding: the magnitude is clipped to 8159,
	 * then the mu-law bias of 33 is added.
	 */
        short mask;
        short seg;
        short uval;

        /* Get the sign and the magnitude of the value. */
        pcm_val = (short)(pcm_val >> 2);
        if (pcm_val < 0) {
            pcm_val = (short)(-pcm_val);
            mask = 0x7F;
        }
        else {
            mask = (short)0xFF;
        }
        if (pcm_val > ULAW_CLIP)
        {
            pcm_val = ULAW_CLIP;                /* clip the magnitude */
        }
        // Clip plus bias peaks at 8159 + 33 = 8192, just past the last segment end 0x1FFF.
        pcm_val += ULAW_BIAS;

	/* Convert the scaled magnitude to segment number. */
        seg = search(pcm_val);

	/*
	 * Combine the sign, segment, quantization bits;
	 * and complement the code word.
	 */
        if (seg >= 8) {		/* out of range, return maximum value. */
            return (byte)(0x7F ^ mask);
        }
        else {
            // Top nibble is the segment, low nibble the four bits below its leading one.
            uval = (short)((seg << 4) | ((pcm_val >> (seg + 1)) & 0xF));
            return (byte)(uval ^ mask);
        }
    }

    private static short search(short val)
    {
        for (short index = 0; index < 8; index++)
        {
            if (val <= SEGMENT_UEND[index])
            {
                return index;
            }
        }

        return 8;
    }

    public static int computeDownsampleSize(int inputSize)
    {
        if (inputSize <= 0) return 0;
        // Halving then doubling keeps the result even: 1000 gives ceil(83.3) = 84, so 168.
        double halfBufferOutputSize = Math.ceil(inputSize / 2.0 * AUDIO_FORMAT_FREQUENCY_OUT / AUDIO_FORMAT_FREQUENCY_IN);
        return (int) (halfBufferOutputSize * 2);
    }
}
