/*
 * Adapts a Compose MutableState into a string callback, and each call replaces the held value.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState

internal class ApiUrlSetter(private val apiUrlState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        apiUrlState.value = it
    }
}
