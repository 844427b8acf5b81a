/*
 * Shows one camera's archive: a player view above a list of recordings fetched from the timeline
 * API. The screen owns a single ExoPlayer, created once in composition and released when the
 * screen leaves. The list items receive that player together with the recordings and the selection
 * state. A status line shows loading, empty, HTTP failure or connection error text and disappears
 * once recordings are listed. formatTimeRange turns a recording's UTC bounds into local display
 * text.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.prirarex.cctv.CCTVApplication
import com.prirarex.cctv.api.ApiClient
import com.prirarex.cctv.api.Recording
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** A recording's start and end, given as ISO UTC strings, in local time. */
internal fun formatTimeRange(startTime: String, endTime: String): String {
    // Parsing reads only through the seconds, so trailing text such as milliseconds or a Z is
    // ignored, and the pattern is read as UTC.
    val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val start = iso.parse(startTime) ?: return "$startTime – $endTime"
    val end = iso.parse(endTime) ?: return "$startTime – $endTime"
    // The start shows date and time and the end only time, both in the device zone: 08:00:00 to
    // 08:05:30 UTC shows as 10:00:00 – 10:05:30 in a UTC+2 zone.
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(start) + " – " +
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(end)
}

/** The camera's recordings from the timeline, played in one ExoPlayer owned by this screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveViewScreen(cameraId: String, cameraName: String, onGoBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so recomposition reuses one player; the DisposableEffect below pairs it with
    // release.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    val recordings = remember { mutableStateOf<List<Recording>>(emptyList()) }
    val selectedRecording = remember { mutableStateOf<Recording?>(null) }
    val message = remember { mutableStateOf<String?>("Loading recordings...") }

    DisposableEffect(Unit) { onDispose { exoPlayer.release() } }

    // Keyed on cameraId, so the timeline is fetched again if the id changes; a missing token is
    // sent as an empty bearer value.
    LaunchedEffect(cameraId) {
        try {
            val token = CCTVApplication.instance.getAuthToken() ?: ""
            val response = ApiClient.service.getTimeline("Bearer $token", cameraId)
            val list = response.body()?.recordings
            // Success needs both a 2xx code and a parsed recordings list; anything else reports
            // the status code.
            if (response.isSuccessful && list != null) {
                recordings.value = list
                message.value = if (list.isEmpty()) "No recordings" else null
            } else {
                message.value = "Failed to load recordings: HTTP ${response.code()}"
            }
        } catch (e: Exception) {
            message.value = "Connection error: ${e.message}"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(cameraName) },
                navigationIcon = { IconButton(onClick = onGoBack) { Icon(Icons.Default.ArrowBack, "Back") } }
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The factory runs once per view and attaches the remembered player to it.
            AndroidView(
                factory = { PlayerView(it).apply { player = exoPlayer } },
                modifier = Modifier.fillMaxWidth().height(220.dp)
            )
            message.value?.let { Text(it, modifier = Modifier.padding(16.dp)) }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = RecordingListContent(recordings, selectedRecording, exoPlayer)
            )
        }
    }
}
