/*
 * Writes each new email text into the shared state, replacing the whole value.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState

internal class EmailChangeHandler(
    private val email: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        email.value = it
    }
}
