/*
 * Pops the back stack to "pin_setup" when NavigateAfterPinSetup moves on after setup.
 */
package com.prirarex.cctv

import androidx.navigation.NavOptionsBuilder

internal object PopUpToPinSetupOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("pin_setup", InclusivePopUpPinSetup)
    }
}
