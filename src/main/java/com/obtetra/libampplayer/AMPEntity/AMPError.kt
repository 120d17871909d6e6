/*
 * Defines the library's exception type, which carries a responseCode and a customCode alongside
 * the message. Companion factories turn raw failure codes from the FFmpeg, MediaCodec and
 * image-polling paths into instances whose fixed message is picked by customCode. Only the FFmpeg
 * factory sets a non-zero responseCode, translating a few known error values into plain HTTP
 * status numbers.
 */
package com.obtetra.libampplayer.AMPEntity

import kotlin.jvm.JvmStatic

/**
 * Both codes stay 0 when the two-argument constructor is used, because only the four-argument one
 * assigns them.
 */
class AMPError : Exception {

    /**
     * Delegates message and cause to the base constructor first, then stores the two codes.
     */
    constructor(message: String, cause: Throwable?, responseCode: Int, customCode: Int) : this(message, cause) {
        this.responseCode = responseCode
        this.customCode = customCode
    }

    constructor(message: String, cause: Throwable?) : super(message, cause)

    var responseCode: Int = 0
    var customCode: Int = 0

    /**
     * Falls back in order: own message, then the cause's message, then a code label, so a bare
     * error with responseCode 404 prints "AMPError code 404"; the factories always pass a message,
     * so their errors print that message.
     */
    override fun toString(): String {
        val message = this.message
        if (message == null) {
            if (cause?.message != null) {
                return cause!!.message!!
            }
            return "AMPError code " + this.responseCode
        } else {
            return message
        }
    }

    companion object {

        const val USER_STOPPED = 9000

        // FFmpegCustomError
        const val FFMPEG_CANNOT_OPEN_SOURCE = 1
        const val FFMPEG_CANNOT_OPEN_DECODER = 2
        const val FFMPEG_CANNOT_OPEN_CODEC = 3
        const val FFMPEG_END_OF_FILE = -541478725//0xDFB9B0BB
        /**
         * These values are recognised by createByFFmpegError and rewritten to 400, 401, 403 and
         * 404; FFMPEG_HTTP4XX has no rewrite there and passes through unchanged.
         */
        const val FFMPEG_HTTP400 = -808465656
        const val FFMPEG_HTTP401 = -825242872
        const val FFMPEG_HTTP403 = -858797304
        const val FFMPEG_HTTP404 = -875574520
        const val FFMPEG_HTTP4XX = -1482175736

        // MediaCodecCustomError
        const val MEDIACODEC_UNSUPPORTED_VIDEO_SIZE = 4

        // ImagePollingCustomError
        const val IMAGEPOLLING_CANNOT_INIT = 5
        const val IMAGEPOLLING_CANNOT_POLL = 6
        const val IMAGEPOLLING_CANNOT_DECODE = 7
        const val IMAGEPOLLING_EOF = 8

        @JvmStatic
        fun createByFFmpegError(code: Int, customCode: Int): AMPError {
            // The default text covers FFMPEG_CANNOT_OPEN_CODEC and also any other customCode,
            // including 0, since the when has no else branch.
            var message = "FFmpeg cannot open codec"
            when (customCode) {
                FFMPEG_CANNOT_OPEN_SOURCE -> message = "FFmpeg cannot open source"
                FFMPEG_CANNOT_OPEN_DECODER -> message = "FFmpeg cannot open decoder"
            }
            // Any code not listed below is kept as given, so FFMPEG_HTTP404 becomes 404 while
            // FFMPEG_END_OF_FILE stays negative.
            var responseCode = code
            when (responseCode) {
                FFMPEG_HTTP400 -> responseCode = 400
                FFMPEG_HTTP401 -> responseCode = 401
                FFMPEG_HTTP403 -> responseCode = 403
                FFMPEG_HTTP404 -> responseCode = 404
            }

            // The cause is null, so toString returns the chosen message.
            return AMPError(message, null, responseCode, customCode)
        }

        @JvmStatic
        fun createByMediaCodecError(customCode: Int): AMPError {
            // Only the video-size code gets its own text; every other value, known or not, gets
            // the generic message.
            val message: String = when (customCode) {
                MEDIACODEC_UNSUPPORTED_VIDEO_SIZE -> "MediaCodec cannot instantiate: Video size"
                else -> "MediaCodec cannot instantiate"
            }

            return AMPError(message, null, 0, customCode)
        }

        @JvmStatic
        fun createByImagePollingError(customCode: Int): AMPError {
            // IMAGEPOLLING_CANNOT_DECODE has no branch of its own and, like any unknown code,
            // lands on the else text.
            val message: String = when (customCode) {
                IMAGEPOLLING_CANNOT_INIT -> "Fail to init ImageRepository"
                IMAGEPOLLING_CANNOT_POLL -> "Fail to poll image from remote"
                IMAGEPOLLING_EOF -> "End of file"
                else -> "Fail to decode image"
            }

            return AMPError(message, null, 0, customCode)
        }
    }
}
