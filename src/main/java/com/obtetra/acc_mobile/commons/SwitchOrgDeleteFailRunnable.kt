/*
 * Posted to the main thread when a webRTC gateway deletion fails; it reports a null error bundle.
 */
package com.obtetra.acc_mobile.commons

internal class SwitchOrgDeleteFailRunnable(private val owner: SwitchOrganizationTask) : Runnable {

    override fun run() {
        owner.errorListener.onErrorResponse(null)
    }
}
