/*
 * Pops the back stack through "pin_setup", which InclusivePopUpPinSetupForLogin makes inclusive.
 */
package com.prirarex.cctv

import androidx.navigation.NavOptionsBuilder

internal object PopUpToPinSetupForLogin : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("pin_setup", InclusivePopUpPinSetupForLogin)
    }
}
