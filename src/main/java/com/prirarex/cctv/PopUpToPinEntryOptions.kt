/*
 * Used by NavigateAfterPinEntry to pop through "pin_entry", inclusive, after a correct PIN.
 */
package com.prirarex.cctv

import androidx.navigation.NavOptionsBuilder

internal object PopUpToPinEntryOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("pin_entry", InclusivePopUpPinEntry)
    }
}
