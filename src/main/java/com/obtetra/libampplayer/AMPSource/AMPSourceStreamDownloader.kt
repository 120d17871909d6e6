/*
 * Declares start, stop, pause and resume calls for a download, plus a replaceable listener.
 */
package com.obtetra.libampplayer.AMPSource

interface AMPSourceStreamDownloader {
    var listener: AMPSourceStreamDownloaderListener?
    fun startDownload() : Boolean
    fun stopDownload()
    fun pauseDownload()
    fun resumeDownload()
}
