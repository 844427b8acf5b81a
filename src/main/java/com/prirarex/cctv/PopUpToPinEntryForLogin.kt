package com.prirarex.cctv

import androidx.navigation.NavOptionsBuilder

internal object PopUpToPinEntryForLogin : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Removes pin_entry from the stack so Back from login cannot return there.
        navigate.popUpTo("pin_entry", InclusivePopUpPinEntryForLogin)
    }
}
