/*
 * Draws one archive recording as a tappable card showing its time range and size in megabytes. A
 * tap stores the recording in the shared selection state, then loads its stream into the given
 * ExoPlayer and starts playback. Every row reads the same selection state, so changing it
 * recolours the card and icon of whichever row matches by id.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

import com.prirarex.cctv.CCTVApplication
import com.prirarex.cctv.api.Recording

@Composable
internal fun LazyItemScope.ArchiveViewScreenItemContent(
    index: Int,
    items: List<Recording>,
    selectedRecording: MutableState<Recording?>,
    exoPlayer: ExoPlayer
) {
    // The index must be within the list, or this lookup throws.
    val rec = items[index]
    val recording by selectedRecording
    // Rows match on id, not object identity, and a null selection highlights no row.
    val isCurrent = recording?.id == rec.id
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Setting the state first lets every row recompose, so the tapped card is
                // highlighted and the previous one is not.
                selectedRecording.value = rec
                // The stream URL is built from the app's base URL and auth token, and a null token
                // is passed as an empty string. setMediaItem replaces whatever the player held
                // before.
                exoPlayer.setMediaItem(MediaItem.fromUri(rec.getStreamUrl(CCTVApplication.instance.getApiBaseUrl(), CCTVApplication.instance.getAuthToken() ?: "")))
                // The new item must be prepared before play so the player loads the new source.
                exoPlayer.prepare()
                exoPlayer.play()
            },
        colors = CardDefaults.cardColors(
            containerColor = if (isCurrent) 
                MaterialTheme.colorScheme.primaryContainer 
            else 
                MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.PlayCircle, 
                null, 
                tint = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(12.dp))
            // A weight of 1f gives the text column all the row width left after the icon and
            // spacer.
            Column(Modifier.weight(1f)) {
                Text(formatTimeRange(rec.startTime, rec.endTime), style = MaterialTheme.typography.bodyMedium)
                // 1_048_576 is 1024 × 1024, so 5,242,880 bytes shows as "5.0 MB". The format uses
                // the default locale, so the decimal separator can differ.
                Text(
                    "${"%.1f".format(rec.sizeBytes / 1_048_576.0)} MB",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
