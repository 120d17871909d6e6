/*
 * Holds a signed-in profile, its organization and regional deployment, and the instance and base
 * URL in use. Every field carries @Expose, so Gson keeps it when only exposed fields are
 * serialized.
 */
package com.obtetra.acc_mobile.data.objects.Blue

import com.obtetra.acc_mobile.data.Constant
import com.obtetra.bluenetworkclient.Response.Organization
import com.obtetra.bluenetworkclient.Response.Profile
import com.obtetra.bluenetworkclient.Response.RegionalDeploymentInfo
import com.google.gson.annotations.Expose

data class BlueProfile (
    @Expose var profileInfo : Profile?,
    @Expose var organization : Organization?,
    @Expose var deploymentInfo : RegionalDeploymentInfo?,
    @Expose var currentDeployment : String,
    @Expose var blueInstance : Constant.BLUE_INSTANCE,
    @Expose var baseUrl : String
)
