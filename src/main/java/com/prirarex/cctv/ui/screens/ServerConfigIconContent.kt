/*
 * Shows a settings icon button whose click sets showServerConfig to true, which opens the server
 * configuration.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ServerConfigIconContent(
    private val showServerConfig: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = remember { ShowServerConfigAction(showServerConfig) },
            content = { Icon(Icons.Default.Settings, "Server settings") },
        )
    }
}
