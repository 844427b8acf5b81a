/*
 * Renders a two-chip selector for choosing between direct-IP and domain server modes, with a hint
 * line under it showing the address form of the selected mode. The highlighted chip and the hint
 * both come from isDomainMode as it was fixed at construction. Clicking a chip runs a switch
 * action that stores the mode, resets the API client and writes the new URLs into apiUrl and
 * signalingUrl. The highlight moves only when the caller builds this content again with the new
 * flag.
 */
package com.prirarex.cctv.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ConnectionTargetContent(
    private val isDomainMode: Boolean,
    private val context: Context,
    private val apiUrl: MutableState<String>,
    private val signalingUrl: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Connection Target:",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip has weight 1f inside the Row, so the two chips split the width left
                // after the 8dp gap equally.
                FilterChip(
                    selected = !isDomainMode,
                    onClick = SwitchToDirectIpAction(context, apiUrl, signalingUrl),
                    label = { Text("Direct IP") },
                    modifier = Modifier.weight(1f),
                    leadingIcon = { Icon(Icons.Default.Router, null) },
                )
                FilterChip(
                    selected = isDomainMode,
                    onClick = SwitchToDomainAction(context, apiUrl, signalingUrl),
                    label = { Text("Domain") },
                    modifier = Modifier.weight(1f),
                    leadingIcon = { Icon(Icons.Default.Language, null) },
                )
            }
            // The hint uses the same flag as the chips, so it always describes the mode that is
            // shown as selected.
            val text = if (!isDomainMode) {
                "https://203.0.113.10:4000 (No DNS delay)"
            } else {
                "https://apicamera.example"
            }
            Text(
                text = text,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
