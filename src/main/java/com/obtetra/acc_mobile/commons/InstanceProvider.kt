/*
 * Returns the shared MainController from its holder whenever invoked.
 */
package com.obtetra.acc_mobile.commons

/**
 * Get mainController instance
 */
object InstanceProvider : () -> MainController {
    override fun invoke(): MainController {
        return MainController.HOLDER.INSTANCE
    }
}
