/*
 * Asks the cloud whether an email belongs to a federated account and reports one of three
 * BlueLoginResult outcomes to a callback. loginWithEmail runs the lookup on a private IO scope,
 * which onCleared cancels. A federated answer hands the returned username and domain to
 * MainController for the real login; any other answer asks the caller for a password.
 * clearPasswordIfUsernameChanged edits the credentials MainController keeps. errorText turns a
 * failed login's ErrorBundle into display text.
 */
package com.obtetra.acc_mobile.viewModels

import androidx.lifecycle.ViewModel

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.ACCApplication
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.bluenetworkclient.Request.VerifyFedUserRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * First step of the cloud sign-in: decides from the email whether the user signs in through the
 * federated (MSAL) path or with a password.
 */
class SignInToBlueViewModel : ViewModel() {

    /**
     * A scope of its own, not viewModelScope; only the cancel in onCleared ties its lifetime to
     * this ViewModel.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * A stored password belongs to the stored username, so it is cleared when another username is
     * entered. The username, upn and domain stay as they are.
     */
    fun clearPasswordIfUsernameChanged(username: String) {
        val controller = MainController.instance
        if (username != controller.usernameBlue) {
            controller.setBlueCredentials(controller.usernameBlue, controller.fedUpnBlue, controller.domainBlue, "")
        }
    }

    /**
     * A federated user (the cloud answers with its userName and domain) is signed in through
     * MainController at once, and the result is BlueLoginSuccess or BlueLoginError. Any other answer
     * asks for a password. Without an answer the result is BlueLoginError. The callback runs on a
     * background thread.
     */
    fun loginWithEmail(username: String, callback: (BlueLoginResult) -> Unit) {
        scope.launch {
            val controller = MainController.instance
            val response = try {
                controller.blueServiceClient.blueService.getIsUserFederated(VerifyFedUserRequest(username))
            } catch (e: Exception) {
                callback(BlueLoginError(ACCApplication.getInstance().getString(R.string.error_network_unavailable)))
                return@launch
            }

            val federatedUser = response.body()
            // An error status and an empty body both lead to the password branch, not to an error.
            if (response.isSuccessful && federatedUser != null) {
                // The typed email goes first, with the userName and domain from the lookup. The
                // outcome arrives later through MainController's listeners, not from this
                // coroutine.
                controller.loginToBlueFederated(username, federatedUser.userName, federatedUser.domain,
                        ResponseHandler.Listener<Void> { callback(BlueLoginSuccess()) },
                        ResponseHandler.ErrorListener { errorBundle -> callback(BlueLoginError(errorText(errorBundle))) })
            } else {
                // The typed email is passed on so the password step can reuse it.
                callback(BlueLoginRequestPassword(username))
            }
        }
    }

    /**
     * Sign-in failures carry a string resource rather than a message.
     */
    private fun errorText(errorBundle: ErrorBundle): String {
        // Resource id 0 means no resource was set and getString(0) would fail, so the bundle's own
        // message is used instead.
        return if (errorBundle is ApiErrorBundle && errorBundle.errorMessageResourceId != 0)
            ACCApplication.getInstance().getString(errorBundle.errorMessageResourceId)
        else
            errorBundle.errorMessage
    }

    override fun onCleared() {
        // Stops pending lookups once the ViewModel is cleared.
        scope.cancel()
        super.onCleared()
    }
}
