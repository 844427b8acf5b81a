/*
 * A callable that flips the shared mute state each time it is invoked.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState

internal class AudioMuteToggle(
    private val isAudioMuted: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isAudioMuted.value = !isAudioMuted.value
    }
}
