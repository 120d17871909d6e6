/*
 * A banner view that reports connection progress above other content. updateStatus copies the
 * cluster progress fields from the incoming state, picks one status by priority, and then sets the
 * label, icon, background colour and progress bar before showing or hiding itself. Showing and
 * hiding share one main-looper Handler and one hide Runnable, so a show cancels any pending
 * delayed hide and each new hide replaces the previous one. The banner starts hidden and stays
 * hidden until a status other than NONE arrives.
 */
package com.obtetra.acc_mobile.connection.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.connection.ConnectionStatus
import com.obtetra.acc_mobile.connection.ConnectionStatusManager
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.databinding.ViewConnectionStatusBannerBinding
import com.obtetra.acc_mobile.utils.DeviceUtil
import com.obtetra.acc_mobile.utils.Util

class ConnectionStatusBanner @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    private val binding: ViewConnectionStatusBannerBinding
    /**
     * Time in milliseconds that the CONNECTED banner stays on screen before the delayed hide runs.
     */
    private val connectedStatusDuration = 700L
    private var siteName = ""
    /**
     * Copied from the latest state on each update; the setting-up label formats these values and
     * startProgressBar uses them as progress and max.
     */
    private var currentClusterProgress = 0
    private var totalClusters = 0
    private val hideHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the hide that is still
     * pending.
     */
    private val hideRunnable = Runnable { visibility = GONE }

    init {
        val inflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the inflated layout becomes a child of this view.
        binding = DataBindingUtil.inflate(
            inflater, R.layout.view_connection_status_banner, this, true
        )
        visibility = View.GONE
    }

    fun updateStatus(state: ConnectionStatusManager.ConnectionState) {
        siteName = state.siteName
        currentClusterProgress = state.currentClusterIndex
        totalClusters = state.totalClusters

        // WebRTC events take priority, then socket events while no gateway is connected, then missing internet
        var stateToUpdate = ConnectionStatus.NONE
        // WebRTC wins even when the internet is down. The socket event is used only when
        // MainController reports no gateway with status connected. The no-internet error needs
        // both the state flag and Util to report no network. Any other case falls through to NONE
        // and hides the banner.
        if (state.isWebRtcConnecting()) {
            stateToUpdate = state.eventWebRTC
        } else if (state.isSocketConnecting() && MainController.instance.getGateways { gateway: Gateway -> gateway.status == Gateway.GatewayStatus.connected }.isEmpty()) {
            stateToUpdate = state.eventSocket
        } else if (state.noInternet() && !Util.isNetworkAvailable()) {
            stateToUpdate = ConnectionStatus.ERROR_NO_INTERNET
        }

        when (stateToUpdate) {
            ConnectionStatus.ERROR_NO_INTERNET -> {
                setLabel(context.getString(R.string.connection_no_internet))
                showIcon(false)
                setBackground(R.color.bg_status_banner_red)
                show()
            }
            ConnectionStatus.CONNECTED -> {
                setLabel(context.getString(R.string.connection_connected))
                showIcon(true)
                setBackground(R.color.bg_status_banner_green)
                hideProgressBar()
                show()
                // show first cancels any earlier hide, and this call then schedules a hide after
                // 700 ms. An update that shows the banner within that window cancels the hide.
                hide(connectedStatusDuration)
            }
            ConnectionStatus.SETTING_UP_SITES -> {
                // An empty site name falls back to the generic connecting-to-sites text.
                if (siteName != "") {
                    val text = String.format(context.getString(R.string.connection_setting_up_sites), currentClusterProgress, totalClusters, siteName)
                    setLabel(text)
                    // For example, a screen width of 1080 gives 108.0, which is truncated to 108
                    // for the start padding.
                    val width = DeviceUtil.getScreenWidth(MainController.instance.applicationContext).toDouble() * 0.1
                    // This runs after setLabel because setLabel resets the label to centred
                    // alignment and zero padding.
                    binding.statusLabel.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    binding.statusLabel.setPaddingRelative(width.toInt(), 0, 0, 0)
                } else {
                    setLabel(context.getString(R.string.connection_connecting_to_sites))
                }
                showIcon(false)
                setBackground(R.color.bg_status_banner_black)
                show()
                // For example, cluster 3 of 10 gives max 10 and progress 3.
                startProgressBar()
            }
            ConnectionStatus.CONNECTING_TO_SITES -> {
                setLabel(context.getString(R.string.connection_connecting_to_sites))
                showIcon(false)
                setBackground(R.color.bg_status_banner_black)
                show()
            }
            ConnectionStatus.LOGGING_TO_ACS -> {
                setLabel(context.getString(R.string.connection_acs_logging_on))
                showIcon(false)
                setBackground(R.color.bg_status_banner_black)
                show()
            }
            ConnectionStatus.ERROR_ACS, ConnectionStatus.ERROR_SOCKET -> {
                setLabel(context.getString(R.string.connection_error))
                showIcon(false)
                setBackground(R.color.bg_status_banner_red)
                show()
            }
            // A delay of 0 still posts the Runnable, so the banner disappears on a later pass of
            // the main loop, not during this call.
            ConnectionStatus.NONE -> hide(0)
        }
    }

    private fun startProgressBar() {
        findViewById<ProgressBar>(R.id.progressBar6).visibility = VISIBLE
        findViewById<ProgressBar>(R.id.progressBar6).max = totalClusters
        findViewById<ProgressBar>(R.id.progressBar6).progress = currentClusterProgress
    }

    private fun hideProgressBar() {
        // INVISIBLE keeps the bar's layout space, unlike GONE.
        findViewById<ProgressBar>(R.id.progressBar6).visibility = INVISIBLE
    }

    private fun setLabel(text: String) {
        binding.statusLabel.text = text
        // This resets the start alignment and padding that the setting-up branch applies, so that
        // layout does not carry over to other statuses.
        binding.statusLabel.textAlignment = View.TEXT_ALIGNMENT_CENTER
        binding.statusLabel.setPaddingRelative(0, 0, 0, 0)
    }

    private fun showIcon(shouldShow: Boolean) {
        // GONE removes the icon from the layout so that it takes up no space.
        binding.connectedIcon.visibility = if (shouldShow) VISIBLE else GONE
    }

    private fun setBackground(id: Int) {
        binding.bg.setBackgroundResource(id)
    }

    private fun show() {
        hideHandler.removeCallbacks(hideRunnable)
        visibility = VISIBLE
    }

    private fun hide(startDelay: Long) {
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, startDelay)
    }
}
