/*
 * Shows the signed-in profile and lets the user sign out, switch organization or switch region.
 * Every onStart reads the greeting, email, organization name and region from
 * MainController.instance.blueProfile. Each click handler does nothing when
 * Util.isNetworkAvailable() is false; otherwise it shows the loading overlay and calls
 * MainController with success and error callbacks. The overlay is shared state: showLoading makes
 * it visible, and error callbacks or dialog dismissal hide it. While it is visible, onBackPressed
 * ignores back.
 */
package com.obtetra.acc_mobile.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.commons.ACCApplication
import com.obtetra.acc_mobile.commons.AsyncResponseDialog
import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.commons.dialog.DialogFactory
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.utils.DeviceUtil
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.bluenetworkclient.Response.Organization
import com.obtetra.bluenetworkclient.Response.Profile
import com.obtetra.bluenetworkclient.Response.RegionalDeploymentInfo
import com.obtetra.bluenetworkclient.Response.Tenant
import com.obtetra.bluenetworkclient.Util as BlueNetworkUtil

class BlueProfileActivity: BaseActivity() {

    companion object {
        const val TAG_ORG_DIALOG = "SERVER_URL_DIALOG"
        const val TAG_REGION_DIALOG = "REGION_DIALOG"
        const val TAG_ERROR_DIALOG = "ERROR_DIALOG"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mContext = this as Context
        // The screen layout is inflated into contentContainer instead of being set with
        // setContentView.
        LayoutInflater.from(mContext).inflate(R.layout.activity_blue_profile, contentContainer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.blue_profile_toolbar_title)

        DeviceUtil.setWindowUiMode(this as Activity, findViewById(R.id.root_view_blue_profile), DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD, false)
        // The root view's height is adjusted for a transparent navigation bar, depending on
        // whether MainController reports a software keyboard.
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(mContext, findViewById(R.id.root_view_blue_profile), MainController.instance.hasSoftwareKeyboard)

        // Both logout callbacks hide the overlay and finish, so the screen closes whether or not
        // the logout call succeeded.
        findViewById<View>(R.id.sign_out_cardview).setOnClickListener {
            if (Util.isNetworkAvailable()) {
                showLoading()
                MainController.instance.logoutBlue(object: ResponseHandler.Listener<Void> {
                    override fun onResponse(response: Void?) {
                        hideLoading()
                        finish()
                    }
                }, object: ResponseHandler.ErrorListener {
                    override fun onErrorResponse(errorBundle: ErrorBundle?) {
                        hideLoading()
                        finish()
                    }
                })
            }
        }

        findViewById<View>(R.id.organization_layout).setOnClickListener {
            if (Util.isNetworkAvailable()) {
                showLoading()
                MainController.instance.getOrganizations(object : ResponseHandler.Listener<ArrayList<Tenant>> {
                    override fun onResponse(response: ArrayList<Tenant>?) {
                        if (response != null) {
                            // The map goes from tenant name to the tenant's userId. The list
                            // starts with the current organization name at index 0, followed by
                            // each tenant name, so a dialog index maps straight into
                            // organizationSelections. If two tenants share a name, the later put
                            // overwrites the earlier userId.
                            val organizationURLHashMap = HashMap<String, String>()
                            val organizationSelections:ArrayList<String> = ArrayList()

                            // This throws if blueProfile has no organization when the tenant list
                            // arrives.
                            val organization: Organization = MainController.instance.blueProfile.organization!!
                            organizationSelections.add(organization.name)

                            for (tenant: Tenant in response) {
                                organizationURLHashMap.put(tenant.tenantName, tenant.userId)
                                organizationSelections.add(tenant.tenantName)
                            }

                            val selectionDialog = DialogFactory.getDialogFragmentSelection(getString(R.string.blue_settings_switch_organization_dialog_title), organizationSelections.toTypedArray())

                            selectionDialog.onPositiveListener = object : AsyncResponseDialog.PositiveListener<Int> {
                                override fun onPositiveResponse(responseData: Int?) {
                                    // For example, with the current org "Acme" and tenants A
                                    // (uid1) and B (uid2), the list is ["Acme","A","B"], and
                                    // choosing index 2 gives "B" and then uid2. Index 0 finds a
                                    // value only if the current name is also a tenant name.
                                    val selectedOrgUrl : String? = organizationURLHashMap.get(organizationSelections.get(responseData!!))
                                    // A switch is requested only when the chosen userId differs
                                    // from the profile's tenantId. Otherwise the dialog just
                                    // closes.
                                    if (selectedOrgUrl != null && selectedOrgUrl != MainController.instance.blueProfile.profileInfo?.tenantId) {
                                        selectionDialog.setLoading(true)
                                        MainController.instance.switchOrganization(selectedOrgUrl, object: ResponseHandler.Listener<Void> {
                                            override fun onResponse(response: Void?) {
                                                selectionDialog.setLoading(false)
                                                // After the call, the label is re-read from
                                                // blueProfile rather than set to the chosen name, so
                                                // it shows whatever organization MainController now
                                                // holds.
                                                findViewById<TextView>(R.id.org_name).text = MainController.instance.blueProfile.organization?.name
                                                selectionDialog.dismiss()
                                            }
                                        }, object: ResponseHandler.ErrorListener{
                                            override fun onErrorResponse(errorBundle: ErrorBundle?) {
                                                selectionDialog.setLoading(false)
                                                // The error path also refreshes the label and closes
                                                // the dialog, leaving the previous organization
                                                // shown if nothing changed.
                                                findViewById<TextView>(R.id.org_name).text = MainController.instance.blueProfile.organization?.name
                                                selectionDialog.dismiss()
                                            }
                                        })
                                    } else {
                                        selectionDialog.setLoading(false)
                                        selectionDialog.dismiss()
                                    }
                                }
                            }

                            // Dismissal is the single place where this flow clears the overlay, so
                            // every way of closing the dialog hides it.
                            selectionDialog.onDismissListener = object: AsyncResponseDialog.DismissListener {
                                override fun onDismisseResponse() {
                                    hideLoading()
                                }
                            }
                            selectionDialog.show(supportFragmentManager, TAG_ORG_DIALOG)
                        }
                    }
                }, object: ResponseHandler.ErrorListener {
                    override fun onErrorResponse(errorBundle: ErrorBundle?) {
                        hideLoading()
                    }
                })
            }
        }

        findViewById<View>(R.id.region_layout).setOnClickListener {
            if (Util.isNetworkAvailable()) {
                // The region label stays disabled while regions load and is re-enabled in both
                // callbacks.
                findViewById<TextView>(R.id.region).isEnabled = false
                showLoading()
                MainController.instance.getRegions(object: ResponseHandler.Listener<RegionalDeploymentInfo>{
                    override fun onResponse(response: RegionalDeploymentInfo?) {
                        // The success path does not hide the overlay itself. The region dialog's
                        // dismiss listener does it later. A null response throws here.
                        showRegionSelectionDialog(response!!)
                        findViewById<TextView>(R.id.region).isEnabled = true
                    }
                }, object: ResponseHandler.ErrorListener{
                    override fun onErrorResponse(errorBundle: ErrorBundle?) {
                        hideLoading()
                        // On failure, an inform dialog with the switch-region failure message is
                        // shown after the overlay is hidden.
                        DialogFactory.getDialogFragmentInform(getString(R.string.sign_in_switch_region_fail), true).show(supportFragmentManager, TAG_ERROR_DIALOG)
                        findViewById<TextView>(R.id.region).isEnabled = true
                    }
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        var profileInfo: Profile? = MainController.instance.blueProfile.profileInfo
        var organization: Organization? = MainController.instance.blueProfile.organization
        // The full name is built from a string template, so a null part becomes the text "null".
        // The default user name appears only when the joined string is blank. For example,
        // firstName "" and lastName "" give " ".
        findViewById<TextView>(R.id.hello_user).text = getString(R.string.blue_profile_hello_user, "${profileInfo?.firstName} ${profileInfo?.lastName}".let { return@let if (it.isNullOrBlank()) getString(R.string.blue_profile_default_user) else it })
        findViewById<TextView>(R.id.user_email).text = profileInfo?.emailAddress
        findViewById<TextView>(R.id.org_name).text = organization?.name ?: null
        // The literal "USA" is shown whenever blueProfile has no deploymentInfo.
        findViewById<TextView>(R.id.region).text = if (MainController.instance.blueProfile.deploymentInfo != null) MainController.instance.blueProfile.currentDeployment else "USA"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow goes through onBackPressed, so the loading-overlay check
            // applies to it too.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back is ignored while the loading overlay is shown
        if (findViewById<FrameLayout>(R.id.loading_state).getVisibility() == View.INVISIBLE) {
            // The check compares against INVISIBLE exactly, which matches what hideLoading sets.
            super.onBackPressed()
        }
    }

    /**
     * The options are the keys of availableDeployments, which are region names mapped to service
     * URLs. Key order decides the indices.
     */
    fun showRegionSelectionDialog(regionalDeployment: RegionalDeploymentInfo) {
        val selection : Array<String> = regionalDeployment.availableDeployments.keys.toTypedArray()
        val dialog = DialogFactory.getDialogFragmentSelection(getString(R.string.blue_settings_switch_region_dialog_title), selection)
        // The entry equal to the region label's current text is preselected.
        selection.forEachIndexed { index: Int, s: String ->
            if (s == findViewById<TextView>(R.id.region).text) {
                dialog.setSelection(index)
            }
        }

        dialog.onPositiveListener = object: AsyncResponseDialog.PositiveListener<Int> {
            override fun onPositiveResponse(responseData: Int?) {
                // The chosen index is turned back into a key to look up that region's URL.
                val selectedUrl: String? = regionalDeployment.availableDeployments.get(selection[responseData!!])

                // Choosing a region with no URL, or the region already shown, closes the dialog
                // without logging out.
                if ((selection[responseData] == null) || selectedUrl == null || findViewById<TextView>(R.id.region).text == selection[responseData]) {
                    dialog.dismiss()
                    return
                }
                // The label changes to the new region before the logout completes.
                findViewById<TextView>(R.id.region).text = selection[responseData]

                // The user is logged out before the deployment is switched. On success,
                // MainController gets the region name, its URL and a cloud service built for that
                // URL with the application context, and then the username sign-in screen opens.
                MainController.instance.logoutBlue(object: ResponseHandler.Listener<Void>{
                    override fun onResponse(response: Void?) {
                        MainController.instance.switchBlueRegionDeployment(selection[responseData], selectedUrl, BlueNetworkUtil.initObtetraCloudService(ACCApplication.getInstance() as Context, selectedUrl))
                        this@BlueProfileActivity.startActivity(Intent(this@BlueProfileActivity, SignInToBlueUsernameActivity::class.java))
                    }
                }, object: ResponseHandler.ErrorListener{
                    override fun onErrorResponse(errorBundle: ErrorBundle?) {
                        //Fail is ok here
                        dialog.dismiss()
                    }
                })
                // The dialog is dismissed right after logout starts, so its dismiss listener hides
                // the overlay while the logout is still in flight.
                dialog.dismiss()
            }
        }

        // Region selection is entered with the overlay still visible from the click handler, so it
        // is cleared here.
        dialog.onDismissListener = object: AsyncResponseDialog.DismissListener {
            override fun onDismisseResponse() {
                hideLoading()
            }
        }
        dialog.show(supportFragmentManager, TAG_REGION_DIALOG)
    }

    /**
     * The overlay also blocks back navigation through onBackPressed until hideLoading runs.
     */
    fun showLoading() {
        findViewById<FrameLayout>(R.id.loading_state).visibility = View.VISIBLE
    }

    fun hideLoading() {
        // INVISIBLE rather than GONE is what onBackPressed tests for, so the two must stay
        // consistent.
        findViewById<FrameLayout>(R.id.loading_state).visibility = View.INVISIBLE
    }
}
