package com.prirarex.cctv

import androidx.navigation.NavOptionsBuilder

internal object PopUpToPinSetupOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Clears the stack through pin_setup so Back never reopens PIN setup.
        navigate.popUpTo("pin_setup", InclusivePopUpSetup)
    }
}
