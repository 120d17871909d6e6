/*
 * Wraps MSAL's multiple-account public client for Azure AD B2C sign-in. The constructor loads a
 * JSON settings resource, derives the authority and redirect URI from it, and asks MSAL to create
 * the client asynchronously. Token and logout requests are queued on one single-thread executor,
 * which builds per-domain request parameters and hands them to the client. MSAL results are posted
 * back onto that same executor before any listener is called. Because the client arrives through a
 * callback, a token request made before creation finishes finds it null and is reported as error
 * -2.
 */
package com.obtetra.acc_mobile.commons.Auth

import android.app.Activity
import android.content.Context
import android.util.Pair
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.exception.FedAuthError
import com.obtetra.acc_mobile.utils.LogUtils
import com.obtetra.acc_mobile.utils.Util
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FedAuthenticator(val context: Context, serverName: String? = null) {

    private val logger = LogUtils.getLogger(this.javaClass.simpleName)
    private var b2cApp: IMultipleAccountPublicClientApplication? = null
    /**
     * One worker thread runs requests, results and listener calls strictly in submission order.
     */
    internal var executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val AZURE_B2C_APP_ID: String
    private val AZURE_B2C_TENANT_NAME: String
    private val AZURE_B2C_LOGIN_ENDPOINT: String
    private val AZURE_B2C_SCOPE: String
    private val AZURE_B2C_ACCOUNT_SUBJECT: String
    private val AZURE_B2C_POLICY: String

init {
    // the QA server has its own B2C settings, every other server uses the production ones
    var stream = context.resources.openRawResource(R.raw.acs_b2c_settings_prod)
    // Only a server URL starting with this exact prefix selects the QA file; a null or any other
    // name keeps the production settings.
    if ( serverName != null && serverName.startsWith("https://qa-ca.b2c-server.example")) {
        stream = context.resources.openRawResource(R.raw.acs_b2c_settings_qa_ca)
    }

    val readStringTemp = StringBuilder()

    // Each byte read is appended as one char, and reading stops at -1 (end of stream).
    var ch = stream.read()
    while (ch != -1) {
        readStringTemp.append(ch.toChar())
        ch = stream.read()
    }

    stream.close()

    val obj = JSONObject(readStringTemp.toString())

    val policy = obj.getString("policy")
    AZURE_B2C_APP_ID = obj.getString("client_id")
    AZURE_B2C_TENANT_NAME = obj.getString("tenant_name")
    AZURE_B2C_LOGIN_ENDPOINT = obj.getString("login_endpoint")
    AZURE_B2C_SCOPE = obj.getString("scope")
    AZURE_B2C_ACCOUNT_SUBJECT = obj.getString("account_subject")
    // The trailing underscore lets configB2CPolicyUrl append a domain, so a policy "P" becomes
    // "P_corp_example_com" for the domain "corp.example.com".
    AZURE_B2C_POLICY = "${policy}_"

    // Redirect URI in MSAL's msal<clientId>://auth form.
    val b2cSignature = "msal${AZURE_B2C_APP_ID}://auth"
    // This default authority uses the bare policy, while token requests override it with the
    // domain-specific policy.
    val b2cAuthority = "https://$AZURE_B2C_LOGIN_ENDPOINT/tfp/$AZURE_B2C_TENANT_NAME/$policy/"

    // Creation completes later through the listener, so b2cApp stays null until onCreated runs.
    PublicClientApplication.create(
        this.context,
        AZURE_B2C_APP_ID,
        b2cAuthority,
        b2cSignature,
        object: IPublicClientApplication.ApplicationCreatedListener {
            override fun onCreated(application: IPublicClientApplication?) {
                // The cast requires the client to be created in multiple-account mode.
                b2cApp = application  as IMultipleAccountPublicClientApplication
            }

            override fun onError(exception: MsalException?) {
                if(exception is MsalException) {
                    logger.error("Error initiating b2cApp:${exception.message}")
                } else if (exception is InterruptedException) {
                    logger.error("Error initiating b2cApp:${exception.message}")
                }
            }
        }
    )
}

    /**
     * Interactive sign-in with Prompt.LOGIN, which forces the credential page even when a cached
     * session exists.
     */
    fun getNewToken(activity: Activity, email: String, domain: String, listener: AuthenticationListener?) {
        executorService.execute {
            val tokenParams = configTokenParameters(
                activity,
                email,
                domain,
                false,
                configAuthResultCallback(listener),
            )
            // If the client isn't ready yet, configB2CApp reports error -2 and returns null, so no
            // request is sent.
            b2cApp?.acquireToken(tokenParams) ?: run { configB2CApp(listener)?.acquireToken(tokenParams) }
        }
    }

    /**
     * Same interactive flow as getNewToken but with Prompt.WHEN_REQUIRED, so MSAL may reuse an
     * existing session without showing the login page.
     */
    fun getCacheToken(activity: Activity, email: String, domain: String, listener: AuthenticationListener?) {
        executorService.execute {
            val tokenParams = configTokenParameters(
                activity,
                email,
                domain,
                true,
                configAuthResultCallback(listener),
            )
            b2cApp?.acquireToken(tokenParams) ?: run { configB2CApp(listener)?.acquireToken(tokenParams) }
        }
    }

    /**
     * Removes every cached account. If b2cApp or its account list is null, the listener is not
     * called.
     */
    fun logout(listener: LogoutListener?) {
        executorService.execute {
            try {
                b2cApp?.let { b2cApp ->
                    b2cApp.accounts?.let {
                        // Each removal overwrites this flag, so the outcome follows the last
                        // account removed. An empty account list leaves it false and reports error
                        // -5.
                        var isLogout = false
                        val accounts: List<IAccount> = it
                        for (account in accounts) {
                            isLogout = this@FedAuthenticator.b2cApp?.removeAccount(account) ?: false
                        }
                        if (isLogout) {
                            listener?.onSuccess()
                        } else {
                            listener?.onError(FedAuthError(-5))
                        }
                    }
                }
            } catch (e: Exception) {
                listener?.onError(FedAuthError(-5, e))
            }
        }
    }

    /**
     * Returns the client, or reports error -2 to the listener and returns null.
     */
    private fun configB2CApp(listener: AuthenticationListener?): IMultipleAccountPublicClientApplication? {
        return b2cApp ?: kotlin.run { listener?.onError(FedAuthError(-2)); null }
    }

    /**
     * Error codes: -3 for MSAL failures (wrapping the exception) and -4 for a user cancel.
     */
    private fun configAuthResultCallback(listener: AuthenticationListener?): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onSuccess(result: IAuthenticationResult?) {
                // Moves the result off MSAL's callback thread onto the executor. A null result or
                // token is delivered as an empty string.
                executorService.execute {
                    listener?.onSuccess(result?.accessToken ?: "")
                }
            }

            override fun onCancel() {
                executorService.execute {
                    listener?.onError(FedAuthError(-4))
                }
            }

            override fun onError(exception: MsalException?) {
                executorService.execute {
                    listener?.onError(FedAuthError(-3, exception as Exception))
                }
            }
        }
    }

    /**
     * The domain argument wins; if it's empty, the domain is taken from the login hint (email).
     * The same normalized domain feeds both domain_hint and the authority's policy name.
     */
    private fun configTokenParameters(activity: Activity, loginHint: String, domain: String, useCacheToken: Boolean, callback: AuthenticationCallback): AcquireTokenParameters {
        val prompt = if (useCacheToken) Prompt.WHEN_REQUIRED else Prompt.LOGIN
        val domain  = configAzureB2CUserDomain(if (domain.isEmpty()) loginHint else domain)
        val extraQueryParams = mutableListOf<Pair<String, String>>()
        extraQueryParams.add(Pair("domain_hint", domain))
        return AcquireTokenParameters.Builder()
            .startAuthorizationFromActivity(activity)
            .fromAuthority(configB2CPolicyUrl(domain))
            .withScopes(configB2CScopeUrls(arrayListOf(AZURE_B2C_SCOPE)))
            .withLoginHint(loginHint)
            .withAuthorizationQueryStringParameters(extraQueryParams)
            .withPrompt(prompt)
            .withCallback(callback)
            .build()
    }

    /**
     * Silent-request parameters for the account whose identifier matches the configured account
     * subject.
     */
    private fun configSilentTokenParameters(email: String, callback: AuthenticationCallback?): AcquireTokenSilentParameters {
        return AcquireTokenSilentParameters.Builder()
            .fromAuthority(configB2CPolicyUrl(email))
            .withScopes(configB2CScopeUrls(arrayListOf(AZURE_B2C_SCOPE)))
            .forAccount(b2cApp?.getAccount(AZURE_B2C_ACCOUNT_SUBJECT))
            .withCallback(callback)
            .build()
    }

    private fun configB2CPolicyUrl(domain: String): String = "https://$AZURE_B2C_LOGIN_ENDPOINT/tfp/$AZURE_B2C_TENANT_NAME/$AZURE_B2C_POLICY$domain/"

    private fun configB2CScopeUrls(scopes: ArrayList<String>): ArrayList<String> {
        val b2cScopes = ArrayList<String>()

        for (scope in scopes) {
            b2cScopes.add("https://$AZURE_B2C_TENANT_NAME/$AZURE_B2C_APP_ID/$scope")
        }

        return b2cScopes
    }

    /**
     * Null becomes an empty string. Any value containing '@' is reduced by Util.getDomain (or to
     * an empty string if that returns null), and dots become underscores, e.g. "corp.example.com"
     * becomes "corp_example_com".
     */
    private fun configAzureB2CUserDomain(userDomain: String?): String {
        var domain = userDomain?:""
        if (domain.contains('@'))
            domain = Util.getDomain(domain) ?: ""

        return domain.replace('.','_')
    }

    /**
     * On success this receives the access token (possibly empty); on failure it receives a
     * FedAuthError carrying a negative code.
     */
    interface AuthenticationListener {
        fun onSuccess(token: String)
        fun onError(errorBundle: FedAuthError)
    }

    /**
     * onSuccess only fires when the last account removal succeeded; otherwise or on an exception,
     * onError receives code -5.
     */
    interface LogoutListener {
        fun onSuccess()
        fun onError(errorBundle: FedAuthError)
    }
}
