/*
 * Gives every subclass a shared screen frame: content container, alert banner, intercom dialog
 * fragment and connection status banner. In onCreate it inflates that frame and starts forwarding
 * connection status from the ViewModel into the status banner. Between onResume and onPause it is
 * registered on the default EventBus, and it hands the alert banner and intercom center to
 * MainController.
 */
package com.obtetra.acc_mobile.activities

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.dialog.IntercomCenter
import com.obtetra.acc_mobile.connection.view.ConnectionStatusBanner
import com.obtetra.acc_mobile.connection.viewmodel.ConnectionStatusViewModel
import com.obtetra.acc_mobile.databinding.ActivityBaseBinding
import com.obtetra.acc_mobile.utils.LogUtils
import kotlinx.coroutines.flow.collect
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBaseBinding
    /**
     * Subclasses add their own views here; it is only assigned in onCreate, so reading it before
     * super.onCreate throws UninitializedPropertyAccessException.
     */
    protected lateinit var contentContainer: ViewGroup
    private lateinit var intercomCenter: IntercomCenter
    private var statusBanner: ConnectionStatusBanner? = null
    private lateinit var connectionStatusViewModel: ConnectionStatusViewModel

    private val eventBus = EventBus.getDefault()
    private val logger = LogUtils.getLogger(javaClass)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        contentContainer = binding.contentContainer
        // The layout must hold an IntercomCenter fragment under this id, or this non-null cast
        // throws.
        intercomCenter = supportFragmentManager.findFragmentById(R.id.intercom_dialog) as IntercomCenter
        statusBanner = findViewById(R.id.status_banner)
        connectionStatusViewModel = ViewModelProvider(this).get(ConnectionStatusViewModel::class.java)

        // Mirror connection state changes into the status banner while started
        lifecycleScope.launchWhenStarted {
            // The collection pauses while the activity is below STARTED and is cancelled with the
            // lifecycle, so the banner is not touched while stopped.
            connectionStatusViewModel.getConnectionStatus().collect { status ->
                findViewById<ConnectionStatusBanner>(R.id.status_banner)?.updateStatus(status)
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Registration here is paired with the unregister calls in onPause, so only the resumed
        // activity receives events and owns the banners.
        eventBus.register(this)
        MainController.getInstance().registerNotificationBanners(this, binding.alertBanner, intercomCenter)
    }

    override fun onPause() {
        super.onPause()
        eventBus.unregister(this)
        MainController.getInstance().unRegisterNotificationBanners()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(event: EventBusException) {
        logger.warn("EventBus exception: ${event.localizedMessage}")
    }
}
