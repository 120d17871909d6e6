/*
 * Turns codec extra data into the codec-specific-data entries of an Android MediaFormat so a
 * decoder can be configured from it. generate picks a parser by MIME type and throws for any other
 * type, or for null or empty extra data. The H.264 path reads an avcC configuration record into
 * separate SPS and PPS buffers, and the H.265 path reads an hvcC record into one buffer. Both
 * paths put a 00 00 00 01 start code before each parameter set and throw on malformed input.
 */
package com.obtetra.libampplayer.AMPSource

import android.media.MediaFormat
import java.nio.ByteBuffer

class MediaFormatParameterGenerator {
    companion object {
        fun generate(
            codecName: String,
            mediaFormat: MediaFormat,
            extraData: ByteArray?
        ) {
            // codecName is compared with the MediaFormat MIME type constants, so it must be a MIME
            // string such as video/avc, not a codec name.
            when (codecName) {
                MediaFormat.MIMETYPE_VIDEO_AVC -> {
                    if (extraData == null || extraData.isEmpty()) {
                        // Every failure here is a plain Exception rather than a return value, so
                        // callers must catch it.
                        throw Exception("Fail to get parameters from FFmpeg to setup decoder for H264")
                    }
                    generateH264Parameter(mediaFormat, extraData)
                }
                MediaFormat.MIMETYPE_VIDEO_HEVC -> {
                    if (extraData == null || extraData.isEmpty()) {
                        throw Exception("Fail to get parameters from FFmpeg to setup decoder for H265")
                    }
                    generateH265Parameter(mediaFormat, extraData)
                }
                else -> {
                    throw Exception("Unsupported video format $codecName, fail to setup decoder")
                }
            }
        }

        /**
         * Extract and construct profile and level format for H.264 format
         */
        private fun generateH264Parameter(mediaFormat: MediaFormat, extraData: ByteArray) {
            // Both buffers start empty and are reallocated once per parameter set, growing by that
            // set's size plus four start-code bytes.
            var pps = ByteArray(0)
            var sps = ByteArray(0)

            val start_code = byteArrayOf(0x00, 0x00, 0x00, 0x1)

            // This value is only used in the length check below, which demands at least 7 bytes
            // and so covers the six header bytes read before the SPS loop.
            val header_size = 8

            if (extraData.size < header_size -1) {
                throw Exception("Fail to parse h264 parameter from extra data header")
            }

            // Byte 0 of an avcC record is the configuration version, which must be 1.
            if (extraData[0] != 1.toByte()) {
                throw Exception("Fail to parse h264 parameter from extra data header")
            }
            
            // Only the low five bits hold the SPS count, so a byte of 0xE1 gives 0xE1 and 0x1f =
            // 1.
            val numSPS = extraData[5].toInt() and 0x1f
            // The first SPS length field follows the six fixed header bytes.
            var offset = 6

            // Build SPS data from the H.264 extra data header
            for (i in 0 until numSPS) {
                if (extraData.size - offset < 2) {
                    throw Exception("Fail to parse h264 parameter from extra data header")
                }
                // Each length is a 16-bit big-endian value masked with 0xff so that high bytes are
                // not sign-extended; bytes 0x01 0x2C give 256 + 44 = 300.
                val spsSize = (extraData[offset].toInt() and 0xff).shl(8) or (extraData[offset + 1].toInt() and 0xff)
                offset += 2
                if (extraData.size - offset < spsSize) {
                    throw Exception("Fail to parse h264 parameter from extra data header")
                }
                // A 25-byte SPS appended to an empty buffer yields 29 bytes: the start code
                // followed by the SPS.
                val temp = ByteArray(sps.size + spsSize + start_code.size)
                System.arraycopy(sps, 0, temp, 0, sps.size)
                System.arraycopy(start_code, 0, temp, sps.size, start_code.size)
                System.arraycopy(extraData, offset, temp, sps.size + start_code.size, spsSize)
                sps = temp
                offset += spsSize
            }

            // At least one byte must remain to hold the PPS count.
            if (offset >= extraData.size) {
                throw Exception("Fail to parse h264 parameter from extra data header")
            }
            val numPPS = extraData[offset].toInt() and 0xff
            offset += 1

            // Build PPS data from the H.264 extra data header
            for (i in 0 until numPPS) {
                if (extraData.size - offset < 2) {
                    throw Exception("Fail to parse h264 parameter from extra data header")
                }
                val ppsSize = (extraData[offset].toInt() and 0xff).shl(8) or (extraData[offset + 1].toInt() and 0xff)
                offset += 2
                if (extraData.size - offset < ppsSize) {
                    throw Exception("Fail to parse h264 parameter from extra data header")
                }
                val temp = ByteArray(pps.size + ppsSize + start_code.size)
                System.arraycopy(pps, 0, temp, 0, pps.size)
                System.arraycopy(start_code, 0, temp, pps.size, start_code.size)
                System.arraycopy(extraData, offset, temp, pps.size + start_code.size, ppsSize)
                pps = temp
                offset += ppsSize
            }
            // MediaCodec takes the H.264 SPS from csd-0 and the PPS from csd-1.
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
        }

        /**
         * Extract and construct profile and level format for H.265 format
         */
        private fun generateH265Parameter(mediaFormat: MediaFormat, extraData: ByteArray) {
            // extra data check
            // byte sequence check
            if (extraData.size <= 3 || (extraData[0].toInt() == 0) && (extraData[0].toInt() == 0) && extraData[2] <= 1) {
                throw Exception("Fail to parse h265 parameter from extra data header")
            }
            // First 22 bytes are header info
            if(extraData.size < 23) {
                // Bytes 0 to 21 are the fixed hvcC header and byte 22 holds the array count, so at
                // least 23 bytes are needed.
                throw Exception("Fail to parse h265 parameter from extra data header")
            }
            var index = 22
            // 4 bytes are for start code sequence. H265 needs to prepend 0 0 0 1(int 1) in byte buffer
            val buf = ByteArray(extraData.size + 20)
            var bufStartIndex = 0

            // Each array begins with a type byte and a two-byte big-endian count of the NAL units
            // it contains.
            var numOfNal = extraData[index++].toInt()
            for (i in 0 until numOfNal) {
                if (extraData.size - index < 3) {
                    throw Exception("Fail to parse h265 parameter from extra data header")
                }
                // The type byte is read past, and the parameter sets of every array are copied in
                // the same way.
                val nalType = extraData[index++]
                var nalCnt = (((extraData[index++].toInt() and 0xff).shl(8)).or(extraData[index++].toInt() and 0xff))
                for (j in 0 until nalCnt) {
                    if (extraData.size - index < 2) {
                        throw Exception("Fail to parse h265 parameter from extra data header")
                    }
                    val nalSize = (((extraData[index++].toInt() and 0xff).shl(8)).or(extraData[index++].toInt() and 0xff))

                    // An HEVC NAL unit has a two-byte header, so a size below 2 is rejected along
                    // with any size that runs past the end of the data.
                    if (nalSize < 2 || (extraData.size - index < nalSize)) {
                        throw Exception("Fail to parse h265 parameter from extra data header")
                    }
                    // Each NAL unit adds 4 start-code bytes to the output but has 2 length bytes
                    // in the input that are not copied, and the header and per-array bytes are
                    // never copied; this check throws if the 20-byte margin is ever exceeded.
                    if (bufStartIndex + 4 + nalSize > buf.size) {
                        throw Exception("Fail to parse h265 parameter from extra data header")
                    }
                    buf[bufStartIndex++] = 0
                    buf[bufStartIndex++] = 0
                    buf[bufStartIndex++] = 0
                    buf[bufStartIndex++] = 1
                    // The range is fixed when the loop starts, so it runs exactly nalSize times
                    // while index advances inside the body.
                    for (k in index until index + nalSize) {
                        buf[bufStartIndex++] = extraData[index++]
                    }
                }
            }
            // all parameter sets go into csd-0
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(buf.copyOfRange(0, bufStartIndex)))
        }
    }
}
