/*
 * Shows a white speaker icon picked from a shared Boolean state: the mute glyph while it is true,
 * and the volume-up glyph otherwise.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeMute
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun AudioMuteIcon(isAudioMuted: MutableState<Boolean>) {
    Icon(
        imageVector = if (isAudioMuted.value) Icons.Default.VolumeMute else Icons.Default.VolumeUp,
        contentDescription = "Toggle Audio",
        tint = Color.White
    )
}
