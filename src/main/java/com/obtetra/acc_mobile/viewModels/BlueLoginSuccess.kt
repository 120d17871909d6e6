package com.obtetra.acc_mobile.viewModels

/**
 * Successful login result, where isSuccessful defaults to true.
 */
data class BlueLoginSuccess(val isSuccessful: Boolean = true) : BlueLoginResult()
