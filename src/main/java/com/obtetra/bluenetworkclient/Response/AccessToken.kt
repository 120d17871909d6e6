package com.obtetra.bluenetworkclient.Response

/**
 * Two instances are equal exactly when their token strings match.
 */
data class AccessToken(val AccessToken: String)
