/*
 * Runs a one-shot daemon Timer that calls the listener once after timeInMilliseconds with no
 * ScreenClickEvent. startTimer arms the timer and registers on the default EventBus, and each
 * click event resets it by stopping and starting again. The listener is called on the timer's own
 * thread, not the main thread.
 */
package com.obtetra.acc_mobile.ui

import com.obtetra.acc_mobile.data.events.notification.ScreenClickEvent
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Class for monitoring user activity
 */
class UserInactivityMonitor (
    private var timeInMilliseconds: Long,
    var listener: UserInactivityMonitorListener) {

    var isStarted = false
    private var timer: Timer? = null
    private val eventBus: EventBus = EventBus.getDefault()

    fun startTimer() {
        // Returning early keeps a second call from registering this object on the EventBus twice.
        if (timer != null) return

        timer = Timer("UserInactivityMonitorTimer", true)
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                listener.userInactivityDetected(timeInMilliseconds)
                // After it fires, clicks no longer restart monitoring until startTimer is called
                // again.
                stopTimer()
            }
        }, timeInMilliseconds)

        eventBus.register(this)
        isStarted = true
    }

    fun stopTimer() {
        isStarted = false
        timer?.cancel()
        timer = null
        eventBus.unregister(this)
    }

    fun resetTimer() {
        stopTimer()
        startTimer()
    }

    /**
     * Restarts the inactivity timer on each screen click
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(screenClickEvent: ScreenClickEvent) {
        resetTimer()
    }

    interface UserInactivityMonitorListener {
        fun userInactivityDetected(timeInMilliseconds: Long)
    }
}
