/*
 * Runs a sign-in screen for the Blue account. The username comes from the launching intent's
 * extras, and the password is either typed or restored from MainController when saving is enabled.
 * loginToBlue sends both to MainController with success and error callbacks. Success ends the
 * screen through the overridden finish with RESULT_OK, as does one specific error message. Back
 * navigation instead stores the current credentials in MainController and reports RESULT_CANCELED.
 * The save-password switch writes to Settings on every toggle, and onStop archives credentials
 * each time the screen leaves view.
 */
package com.obtetra.acc_mobile.activities

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.Settings
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.utils.DeviceUtil
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class SignInToBlueActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout goes into BaseActivity's contentContainer, and every findViewById call below
        // depends on it already being inflated.
        LayoutInflater.from(this).inflate(R.layout.activity_blue_login, contentContainer)

        setSupportActionBar(findViewById(R.id.toolbar))
        // The non-null assertions rely on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        val title: TextView = findViewById(R.id.toolbar_title)
        title.text = getString(R.string.sign_in_toolbar_title)

        val view = findViewById<CoordinatorLayout>(R.id.root_view_sign_in_to_blue)
        DeviceUtil.setWindowUiMode(
            this,
            view,
            DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD,
            false
        )

        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(this, view, MainController.getInstance().hasSoftwareKeyboard)

        val emailField: EditText = findViewById(R.id.email_input_field)
        // With no intent or no username extra, the email field starts empty.
        val username: String = intent?.extras?.getString("username") ?: ""

        emailField.setText(username)

        // Password listener
        findViewById<TextInputEditText>(R.id.password_input_field).addTextChangedListener(
            configurePasswordEditTextTextWatcher()
        )

        findViewById<TextInputEditText>(R.id.password_input_field).setOnEditorActionListener(configurePasswordEditActionListener())

        findViewById<Button>(R.id.login_btn).setOnClickListener {
            loginToBlue()
        }

        // The listener is attached before the default below is applied. A stored value of true
        // therefore fires it and writes that same value back to Settings.
        findViewById<SwitchCompat>(R.id.save_password_switch)
            .setOnCheckedChangeListener(configureOnCheckListener())

        // Set default value of the switch on UI load.
        findViewById<SwitchCompat>(R.id.save_password_switch).isChecked =
                Settings.getBlueSavedPassword(this)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs after onCreate and on every return to the screen. Each time, the field is
        // reset: cleared when saving is off, or refilled from MainController's stored Blue
        // password when it is on.
        if(!Settings.getBlueSavedPassword(this)) {
            findViewById<TextInputEditText>(R.id.password_input_field).setText("")
        }
        else{
            findViewById<TextInputEditText>(R.id.password_input_field).setText(MainController.getInstance().getPasswordBlue())
        }

        findViewById<TextInputEditText>(R.id.password_input_field).requestFocus()
    }

    override fun onStop() {
        super.onStop()
        // This runs on every stop, including when the screen finishes after a login.
        MainController.getInstance().archiveCredential()
    }

    override fun onBackPressed() {
        val username = intent?.extras?.get("username") as String
        val domain = intent?.getStringExtra("domain")
        val upn: String? = intent?.getStringExtra("upn")
        // Even when the user cancels, the typed password is stored with the username. The upn and
        // domain extras may be null here.
        MainController.getInstance().setBlueCredentials(username, upn, domain, findViewById<TextInputEditText>(R.id.password_input_field).text.toString())
        setResult(Activity.RESULT_CANCELED)
        // Calling super.finish skips this class's finish override, so the result stays
        // RESULT_CANCELED instead of being replaced with RESULT_OK.
        super.finish()
    }

    private fun configurePasswordEditTextTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            /**
             * Any edit, including the setText calls in onResume, removes a shown error.
             */
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                clearPasswordInputFieldErrorState()
            }

            override fun afterTextChanged(editable: Editable) {}
        }
    }

    private fun clearPasswordInputFieldErrorState() {
        findViewById<TextInputLayout>(R.id.password_input_layout).error = null
        // The error is disabled as well as set to null, so the layout also drops its error state.
        findViewById<TextInputLayout>(R.id.password_input_layout).isErrorEnabled = false
    }

    private fun configureOnCheckListener(): CompoundButton.OnCheckedChangeListener {
            // Each toggle is saved at once, independent of any login attempt.
            return CompoundButton.OnCheckedChangeListener{ compoundButton: CompoundButton?, isChecked: Boolean ->
                Settings.setBlueSavedPassword(this@SignInToBlueActivity, isChecked)
            }
    }

    private fun showLoadingState() {
        // INVISIBLE hides the form but keeps its layout space, so switching between the two states
        // does not shift the layout.
        findViewById<LinearLayout>(R.id.login_container).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    private fun showLoginState() {
        findViewById<LinearLayout>(R.id.login_container).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
    }

    /**
     * Both the success callback and the no-cluster error path end here. Either way the caller
     * receives RESULT_OK.
     */
    override fun finish() {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    private fun loginToBlue() {
        val password = findViewById<TextInputEditText>(R.id.password_input_field).text.toString()
        val mainController = MainController.getInstance()

        // An empty password never reaches MainController. The else branch shows an error instead.
        if (password.isNotEmpty()) {
            showLoadingState()
            // The switch state is saved again just before the request, matching what the user sees
            // at submit time.
            Settings.setBlueSavedPassword(
                this,
                findViewById<SwitchCompat>(R.id.save_password_switch).isChecked
            )
            val username = intent?.extras?.get("username") as String
            MainController.getInstance().loginToBlue(username, password,
                    ResponseHandler.Listener<Void> {
                        finish()
                    },
                    ResponseHandler.ErrorListener { errorBundle ->
                        if(errorBundle.errorMessage ==  "Login fail: No cluster is available")
                            // Only an exact match with this message closes the screen like a
                            // success. Any other text, even one differing in case, restores the
                            // form and shows an error.
                            finish()
                        else {
                            showLoginState()
                            // The generic invalid-credentials message is set first and is
                            // overwritten below only for the EULA case.
                            findViewById<TextInputLayout>(R.id.password_input_layout)
                                .error = getString(R.string.sign_in_invalid_credentials)
                            // An unaccepted EULA replaces the generic error and opens the EULA dialog.
                            if (errorBundle is ApiErrorBundle &&
                                errorBundle.errorMessageResourceId == R.string.alert_dialog_eula_not_accepted) {
                                findViewById<TextInputLayout>(R.id.password_input_layout)
                                    .error = getString(R.string.alert_dialog_eula_not_accepted)
                                // The dialog receives the username and the base URL of
                                // MainController's Blue profile.
                                val dialogFragment = DialogFactory.getDialogFragmentEulaNotAccepted(username,
                                    mainController.blueProfile.baseUrl,
                                    null)
                                dialogFragment.show(supportFragmentManager, "login_error_dialog")
                            }
                        }
                    })
        } else {
            findViewById<TextInputLayout>(R.id.password_input_layout).error = getString(R.string.error_invalid_password)
        }
    }

    private fun configurePasswordEditActionListener(): TextView.OnEditorActionListener {
        return object  : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        // This goes through the same path as the login button, including the
                        // empty-password check.
                        loginToBlue()
                    }
                }
                // Returning false reports the action as unhandled, so the default IME behaviour
                // still runs after login starts.
                return false
            }
        }
    }
}
