/*
 * A string callback that overwrites the wrapped MutableState with every string it receives.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState

internal class SignalingUrlSetter(private val signalingUrlState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        signalingUrlState.value = it
    }
}
