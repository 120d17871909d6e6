/*
 * Wraps one token string in a property named SecurityToken, capitalized like its class.
 */
package com.obtetra.bluenetworkclient.Response

data class SecurityToken (val SecurityToken: String)
