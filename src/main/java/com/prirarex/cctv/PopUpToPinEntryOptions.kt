package com.prirarex.cctv

import androidx.navigation.NavOptionsBuilder

internal object PopUpToPinEntryOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Clears the stack through pin_entry so Back never reopens PIN entry.
        navigate.popUpTo("pin_entry", InclusivePopUpPinEntry)
    }
}
