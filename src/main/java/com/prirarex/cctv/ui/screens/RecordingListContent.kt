/*
 * Fills the archive list from the recordings state, with one lazy item per recording.
 * ArchiveViewScreenItemContent draws each item and gets its index, the same list snapshot, the
 * shared selection state and the shared player. An empty list yields no items.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.prirarex.cctv.api.Recording

internal class RecordingListContent(
    private val recordingsState: MutableState<List<Recording>>,
    private val selectedRecordingState: MutableState<Recording?>,
    private val exoPlayer: ExoPlayer,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Read once so every index below refers to the same list whose size is passed in.
        val items = recordingsState.value
        // Default content type: no type for any recording
        val contentType: (Recording) -> Any? = { null }
        // A null key identifies items by position, so reordering recordings shifts per-item state.
        lazyColumn.items(
            items.size,
            key = null,
            contentType = { index -> contentType(items[index]) },
            itemContent = { index ->
                ArchiveViewScreenItemContent(index, items, selectedRecordingState, exoPlayer)
            },
        )
    }
}
