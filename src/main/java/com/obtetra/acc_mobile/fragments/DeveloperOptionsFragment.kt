/*
 * Shows developer options bound to an activity-scoped view model, and lets the user pick the push
 * service from a radio dialog. It also writes each intercom call event into a log view. onCreate
 * must run first to set the view model that onCreateView binds. Events arrive only between
 * onResume and onPause.
 */
package com.obtetra.acc_mobile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.AsyncResponseDialog
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.data.events.notification.IntercomCallEvent
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.databinding.FragmentDeveloperOptionsBinding
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeveloperOptionsFragment : Fragment() {

    internal lateinit var viewModel: DeveloperOptionsViewModel

    private val eventBus = EventBus.getDefault()

    /**
     * Gets the view model from the activity's provider, so it is shared with the activity and
     * outlives this fragment; throws when no activity is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            viewModel =
                ViewModelProvider(it).get(DeveloperOptionsViewModel::class.java) ?: throw Exception(
                    "Invalid Activity"
                )
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentDeveloperOptionsBinding.inflate(layoutInflater, container, false)
        binding.viewModel = viewModel

        binding.root.findViewById<RelativeLayout>(R.id.developer_options_push_service_layout)
            .setOnClickListener {
                // The current index held in pushServiceUrlInt is passed in along with the push
                // dialog type.
                val dialogFragmentRadio = DialogFactory.getDialogFragmentRadio(
                    activity,
                    DialogFactory.RadioDialogType._PUSH,
                    viewModel.pushServiceUrlInt.get()
                )
                // On confirm, the chosen index is written back into the observable field the
                // binding uses, and the dialog is then dismissed explicitly.
                dialogFragmentRadio.setOnPositiveListener(object : AsyncResponseDialog.PositiveListener<Int> {
                    override fun onPositiveResponse(response: Int) {

                        viewModel.pushServiceUrlInt.set(response)

                        dialogFragmentRadio.dismiss()
                    }
                })
                dialogFragmentRadio.show(childFragmentManager, "DIALOG_FRAGMENT_RADIO")
            }

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause stops events from reaching the fragment
        // while it is not resumed.
        eventBus.register(this)
    }

    override fun onPause() {
        super.onPause()
        eventBus.unregister(this)
    }

    /**
     * Delivered on the main thread, so the text view can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IntercomCallEvent) {
        activity?.let {
            // Only events for a site MainController knows about are shown; an unknown camera falls
            // back to a placeholder name.
            MainController.instance.getSite(event.gidSite)?.let {
                val camera =
                    MainController.instance.getCamera(GidCamera(event.gidSite, event.cameraId))
                val name = camera?.name ?: "Unknown Camera"
                val log: TextView = view!!.findViewById(R.id.intercom_log)

                val date = Util.getVideoTimeStampFromMilisecond(
                    event.intercomCall.receivedTime.millis
                )
                val result = event.intercomCall.intercomcallInfo.result
                // Each event replaces the previous text with three lines: the formatted received
                // time, the camera name and the call result.
                log.text = "$date\n$name\n$result"
            }

        }

    }

}
