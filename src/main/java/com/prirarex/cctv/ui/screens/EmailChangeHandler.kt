package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class EmailChangeHandler(
    private val email: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        email.value = it
    }
}
