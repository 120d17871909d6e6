/*
 * When a view is clicked, the certificate detail activity is started from the current activity,
 * with the certificate's text sent in an intent extra so the new screen receives it.
 */
package com.obtetra.acc_mobile.commons

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.obtetra.acc_mobile.activities.CertificateDetailActivity
import com.obtetra.acc_mobile.data.CertificateInfo
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

internal class CertificateDetailClickListener(private val currentActivity: AppCompatActivity,
                                              private val controller: MainController,
                                              private val gateway: Gateway,
                                              private val certificateInfo: CertificateInfo,
                                              private val socketClient: ApiClient?,
                                              private val listener: ResponseHandler.Listener<Boolean>?) : View.OnClickListener {

    override fun onClick(view: View) {
        val viewCertificateIntent = Intent(currentActivity, CertificateDetailActivity::class.java)
        // "keyCertContent" is the extra name under which the receiving activity gets certInfo.
        viewCertificateIntent.putExtra("keyCertContent", certificateInfo.certInfo)
        // The current activity is not finished, so it stays on the back stack.
        currentActivity.startActivity(viewCertificateIntent)
    }
}
