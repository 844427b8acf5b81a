/*
 * Pops the stack through "pin_entry", inclusive; used by the logout-to-login navigation.
 */
package com.prirarex.cctv

import androidx.navigation.NavOptionsBuilder

internal object PopUpToPinEntryForLogin : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("pin_entry", InclusivePopUpPinEntryForLogin)
    }
}
