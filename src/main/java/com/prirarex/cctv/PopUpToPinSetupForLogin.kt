package com.prirarex.cctv

import androidx.navigation.NavOptionsBuilder

internal object PopUpToPinSetupForLogin : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Removes pin_setup from the stack so Back from login cannot return there.
        navigate.popUpTo("pin_setup", InclusivePopUpPinSetupForLogin)
    }
}
