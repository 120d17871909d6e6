/*
 * Collects an email-style username, checks it against a local regex and passes it to
 * SignInToBlueViewModel, whose result callback either finishes the screen, shows an error under
 * the field, or opens SignInToBlueActivity with the username, UPN and domain as extras. When that
 * password screen returns RESULT_OK, this screen finishes too. While a request runs, the form is
 * hidden behind a progress bar, and the error and navigation paths bring the form back on the main
 * dispatcher. A region row fetches the regional deployments and lets the user switch deployment,
 * and repeated taps on the logo open a server selection dialog.
 */
package com.obtetra.acc_mobile.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.ACCApplication
import com.obtetra.acc_mobile.commons.AsyncResponseDialog
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.utils.DeviceUtil
import com.obtetra.acc_mobile.viewModels.BlueLoginError
import com.obtetra.acc_mobile.viewModels.BlueLoginRequestPassword
import com.obtetra.acc_mobile.viewModels.BlueLoginResult
import com.obtetra.acc_mobile.viewModels.BlueLoginSuccess
import com.obtetra.acc_mobile.viewModels.SignInToBlueViewModel
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.bluenetworkclient.Response.RegionalDeploymentInfo
import com.obtetra.bluenetworkclient.Util
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SignInToBlueUsernameActivity : BaseActivity() {
    /**
     * Request code matched in onActivityResult to tell the password screen's result apart from
     * others.
     */
    private val START_PASSWORD_ACTIVITY = 11
    /**
     * Counts logo taps. Starting at 1 with a threshold of 10, the first server dialog opens on the
     * 10th tap (nine taps raise it to 10). After the reset to 0, each later dialog needs 11 taps.
     */
    private var devOptionCount = 1
    /**
     * Assigned as the last step of onCreate. The click handlers that read it only run after
     * onCreate has returned.
     */
    private lateinit var viewModel: SignInToBlueViewModel

    /**
     * Holds the field text captured on the last Next press.
     */
    public var username: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflates into contentContainer, which comes from BaseActivity, rather than calling
        // setContentView.
        LayoutInflater.from(this).inflate(R.layout.activity_blue_login_username, contentContainer)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.sign_in_toolbar_title)

        DeviceUtil.setWindowUiMode(
            this,
            findViewById(R.id.root_view_sign_in_to_blue),
            DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD,
            false
        )

        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(
            this,
            findViewById(R.id.root_view_sign_in_to_blue),
            MainController.getInstance().hasSoftwareKeyboard
        )

        // Any edit clears the error shown by showError, so a stale message disappears as soon as
        // the user types.
        findViewById<TextInputEditText>(R.id.username_input_field).addTextChangedListener(configureUsernameEditTextTextWatcher())

        findViewById<Button>(R.id.next_btn).setOnClickListener {
            username = findViewById<TextInputEditText>(R.id.username_input_field).text.toString()

            username?.let {
                processUserEmail(it)
            }
        }

        findViewById<RelativeLayout>(R.id.region_container).setOnClickListener(configureRegionLabelClickListener())
        findViewById<ImageView>(R.id.ivLoginLogo).setOnClickListener(configureLogoClickListener())

        if (findViewById<TextInputEditText>(R.id.username_input_field).text?.length == 0) {
            findViewById<TextInputEditText>(R.id.username_input_field).requestFocus()
        }

        // Falls back to "USA" when the profile has no current deployment recorded.
        var currentRegion = "USA"
        if (MainController.getInstance().blueProfile.currentDeployment != null) {
            currentRegion = MainController.getInstance().blueProfile.currentDeployment
        }
        findViewById<TextView>(R.id.region_name).text = currentRegion

        viewModel = ViewModelProvider(this).get(SignInToBlueViewModel::class.java)
    }

    private fun processUserEmail(username: String) {
        if (!validateEmail(username)) {
            val error = getString(R.string.error_invalid_email)
            showError(error)

            return
        }

        viewModel.clearPasswordIfUsernameChanged(username)

        // Only showError and switchToPassword hide the loading state again; on success the
        // activity finishes instead.
        showLoadingState()

        // showError and switchToPassword post their view work through lifecycleScope on the main
        // dispatcher, so the thread this callback runs on does not affect them.
        viewModel.loginWithEmail(username) { result: BlueLoginResult ->
            when (result) {
                is BlueLoginSuccess -> {
                    finish()
                }
                is BlueLoginError -> {
                    showError(result.error)
                }
                is BlueLoginRequestPassword -> {
                    switchToPassword(result.username, result.upn, result.domain)
                }
            }
        }
    }

    private fun showError(error: String) {
        // Sets the message on the TextInputLayout rather than the edit text, then restores the
        // form so the user can retry.
        lifecycleScope.launch(Dispatchers.Main) {
            findViewById<TextInputLayout>(R.id.username_input_layout).error = error
            hideLoadingState()
        }
    }

    /**
     * Passes domain and upn as nullable extras under the companion keys, so the receiving screen
     * may get null for either.
     */
    private fun switchToPassword(username: String, upn: String?, domain: String?) {
        lifecycleScope.launch(Dispatchers.Main) {
            val intent = Intent(this@SignInToBlueUsernameActivity, SignInToBlueActivity::class.java)
            intent.putExtra(USERNAME, username)
            intent.putExtra(DOMAIN, domain)
            intent.putExtra(UPN, upn)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivityForResult(intent, START_PASSWORD_ACTIVITY)
            // don't transition
            overridePendingTransition(0, 0)

            // Restores the form behind the password screen, so returning by Back shows the input
            // instead of the spinner.
            hideLoadingState()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as a cancel from Back, leaves this screen open for another
        // attempt.
        if (requestCode == START_PASSWORD_ACTIVITY && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // Overwrites the field on every resume with the username stored in MainController,
        // including after returning from the password screen. This edit also fires the watcher and
        // clears any error.
        findViewById<TextInputEditText>(R.id.username_input_field).setText(MainController.getInstance().usernameBlue)

        // Skips refocusing while a request is in progress, so the hidden form does not take focus.
        if (findViewById<ProgressBar>(R.id.progress_bar).visibility != View.VISIBLE) {
            findViewById<TextInputEditText>(R.id.username_input_field).requestFocus()
        }
    }

    private fun configureUsernameEditTextTextWatcher() =  object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            clearUsernameInputFieldErrorState()
        }
        override fun afterTextChanged(s: Editable) {}
    }

    private fun clearUsernameInputFieldErrorState() {
        findViewById<TextInputLayout>(R.id.username_input_layout).error = null
        findViewById<TextInputLayout>(R.id.username_input_layout).isErrorEnabled = false
    }

    private fun showRegionSelectionDialog(regionalDeployment: RegionalDeploymentInfo) {
        // The map keys become the option labels, and the selected index maps back to its key
        // through this same array.
        val dialogSelection = regionalDeployment.availableDeployments.keys.toTypedArray()
        val dialog = DialogFactory.getDialogFragmentSelection(getString(R.string.blue_settings_switch_region_dialog_title), dialogSelection)

        // Preselects the option whose label equals the region currently shown.
        dialogSelection.forEachIndexed { index, item ->
            if (item == findViewById<TextView>(R.id.region_name).text) {
                dialog.setSelection(index)
            }
        }

        dialog.setOnPositiveListener(object: AsyncResponseDialog.PositiveListener<Int> {
            override fun onPositiveResponse(i: Int) {
                val info = regionalDeployment.availableDeployments.get(dialogSelection[i])

                // Updates the label even when no info is found for the key. The deployment itself
                // is switched only when info is present.
                findViewById<TextView>(R.id.region_name).text = dialogSelection[i]

                if (info != null) {
                    // Builds a cloud service for the chosen deployment info and hands it, with the
                    // region name and info, to MainController.
                    MainController.getInstance().switchBlueRegionDeployment(dialogSelection[i], info, Util.initObtetraCloudService(ACCApplication.getInstance(), info))
                    dialog.dismiss()
                } else {
                    dialog.dismiss()
                }
            }
        })

        dialog.show(supportFragmentManager, TAG_REGION_DIALOG)
    }

    private fun configureRegionLabelClickListener(): View.OnClickListener {
        return View.OnClickListener {
            // Disables the region label until getRegions answers, and both the success and error
            // listeners enable it again.
            findViewById<TextView>(R.id.region_name).isEnabled = false

            MainController.getInstance().getRegions(object : ResponseHandler.Listener<RegionalDeploymentInfo> {
                override fun onResponse(response: RegionalDeploymentInfo) {
                    showRegionSelectionDialog(response)

                    findViewById<TextView>(R.id.region_name).isEnabled = true
                }
            }, object : ResponseHandler.ErrorListener {
                override fun onErrorResponse(error: ErrorBundle) {
                    // A failed fetch shows an informational dialog instead of the selection
                    // dialog.
                    DialogFactory.getDialogFragmentInform(getString(R.string.sign_in_switch_region_fail), true).show(supportFragmentManager, TAG_ERROR_DIALOG)

                    findViewById<TextView>(R.id.region_name).isEnabled = true
                }
            })
        }
    }

    private fun configureLogoClickListener(): View.OnClickListener {
        return View.OnClickListener {
            // Trace: when the count reaches COUNT_SWITCH_SERVER_DIALOG, a tap shows the server
            // dialog and resets the count to 0; otherwise the tap only increments it.
            if (devOptionCount >= COUNT_SWITCH_SERVER_DIALOG) {
                val dialog = DialogFactory.getDialogFragmentAcsServerSelection()

                dialog.setOnDismissListener(object : AsyncResponseDialog.DismissListener {
                    override fun onDismisseResponse() {
                        dialog.dismiss()
                    }
                })

                dialog.show(supportFragmentManager, TAG_SERVER_URL_DIALOG)

                devOptionCount = 0
            } else {
                devOptionCount++
            }
        }
    }

    private fun validateEmail(email: String): Boolean {
        val pattern = Pattern.compile("^[a-zA-Z0-9.!#\$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$")

        return pattern.matcher(email).matches()
    }

    private fun showLoadingState() {
        // Uses INVISIBLE rather than GONE, so the layout keeps its size while the spinner shows.
        findViewById<LinearLayout>(R.id.login_container).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    private fun hideLoadingState() {
        findViewById<LinearLayout>(R.id.login_container).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
    }

    override fun finish() {
        // Hides the spinner before the window goes away, including on the success path, which
        // never calls hideLoadingState.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE

        super.finish()
    }

    companion object {
        /**
         * Extra keys written by switchToPassword.
         */
        const val DOMAIN = "domain"
        const val USERNAME = "username"
        const val UPN = "upn"

        /**
         * Tap threshold compared against devOptionCount in the logo listener.
         */
        const val COUNT_SWITCH_SERVER_DIALOG = 10

        /**
         * Fragment tags for the dialogs this screen shows on supportFragmentManager.
         */
        const val TAG_ERROR_DIALOG = "ERROR_DIALOG"
        const val TAG_REGION_DIALOG = "REGION_DIALOG"
        const val TAG_SERVER_URL_DIALOG = "SERVER_URL_DIALOG"
    }
}
