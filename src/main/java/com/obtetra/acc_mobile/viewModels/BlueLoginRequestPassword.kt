package com.obtetra.acc_mobile.viewModels

/**
 * Login result asking for a password for this username, with optional upn and domain.
 */
data class BlueLoginRequestPassword(
    val username: String,
    val upn: String? = null,
    val domain: String? = null
) : BlueLoginResult()
