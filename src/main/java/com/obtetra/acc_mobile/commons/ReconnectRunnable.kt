/*
 * Tears down all activity in order: banners cleared, pending HTTP calls cancelled, connection
 * manager stopped, queued main-thread work removed, then gateways disconnected on a background
 * thread.
 */
package com.obtetra.acc_mobile.commons

internal class ReconnectRunnable(private val controller: MainController) : Runnable {
    override fun run() {
        NotificationBannerManager.getInstance().clearAllNotification()

        val httpClient = controller.blueServiceClient.httpClient
        httpClient?.dispatcher()?.cancelAll()

        controller.mConnectionManager.stop()

        controller.removeAllRunnableOnMainThread()
        controller.executorServiceCacheThread.execute(Runnable { controller.disconnectAllGateway() })
    }
}
