package com.obtetra.acc_mobile.viewModels

/**
 * Login result that carries the error message text.
 */
data class BlueLoginError(val error: String) : BlueLoginResult()
