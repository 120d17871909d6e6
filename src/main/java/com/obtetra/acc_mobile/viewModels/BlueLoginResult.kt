package com.obtetra.acc_mobile.viewModels

/**
 * Sealed base of the login results, so a when over it can be exhaustive.
 */
sealed class BlueLoginResult
