/*
 * Lists the account's cameras and keeps their online state current. Devices come once from the
 * REST API, filtered to the camera role. A signaling connection, opened as MONITOR for the
 * screen's lifetime, then updates online flags and turns noise and motion alerts into
 * notifications. Each card navigates to a live or archive route built by cameraRoute. Tapping an
 * alert notification restarts MainActivity with that camera's live view route pending.
 */
package com.prirarex.cctv.ui.screens

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.navigation.NavHostController
import com.prirarex.cctv.CCTVApplication
import com.prirarex.cctv.MainActivity
import com.prirarex.cctv.api.ApiClient
import com.prirarex.cctv.api.Device
import com.prirarex.cctv.webrtc.SignalingClient
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/** The route of a camera's screen ("live_view" or "archive") with its id and name. */
fun cameraRoute(screen: String, cameraId: String, cameraName: String) =
    "$screen/${Uri.encode(cameraId)}/${Uri.encode(cameraName)}"

/** The account's cameras with their online state, kept current over signaling as MONITOR. */
@Composable
fun MonitorDashboardScreen(navController: NavHostController) {
    val context = LocalContext.current
    val app = CCTVApplication.instance
    val cameras = remember { mutableStateOf<List<Device>>(emptyList()) }
    val message = remember { mutableStateOf<String?>("Loading cameras...") }

    LaunchedEffect(Unit) {
        try {
            val response = ApiClient.service.getDevices("Bearer ${app.getAuthToken()}")
            val devices = response.body()?.devices
            if (response.isSuccessful && devices != null) {
                // Devices with other roles, such as MONITOR, are dropped so only cameras appear.
                cameras.value = devices.filter { it.role == "CAMERA" }
                // Reads cameras.value just set, so the empty text reflects the filtered list.
                message.value = if (cameras.value.isEmpty()) "No cameras in this account" else null
            } else {
                message.value = "Failed to load cameras: HTTP ${response.code()}"
            }
        } catch (e: Exception) {
            message.value = "Connection error: ${e.message}"
        }
    }

    // The client lives as long as the screen: it is started here and destroyed on dispose.
    DisposableEffect(Unit) {
        val client = SignalingClient(
            serverUrl = app.getSignalingUrl(),
            token = app.getAuthToken() ?: "",
            deviceId = app.getCctvDeviceId(),
            role = "MONITOR",
            listener = object : SignalingClient.Listener {
                // Connection, session and control callbacks do nothing here; only status and
                // alerts are used.
                override fun onConnected() {}
                override fun onDisconnected() {}
                override fun onAnswerReceived(fromDeviceId: String, sdp: SessionDescription) {}
                override fun onOfferReceived(fromDeviceId: String, sdp: SessionDescription) {}
                override fun onIceCandidateReceived(fromDeviceId: String, candidate: IceCandidate) {}
                override fun onControlCommand(fromDeviceId: String, action: String, data: String?) {}
                override fun onRequestOffer(fromDeviceId: String) {}
                override fun onDeviceStatus(deviceId: String, isOnline: Boolean) {
                    // Builds a new list so Compose sees the change; the update applies only to
                    // cameras already loaded, and an unknown id changes nothing.
                    cameras.value = cameras.value.map { if (it.id == deviceId) it.copy(isOnline = isOnline) else it }
                }
                override fun onNoiseAlert(deviceId: String, cameraName: String, rmsLevel: Double, timestamp: String) {
                    // The level is rounded to a whole number for display, so 42.6 shows as 43 dB.
                    showAlertNotification(context, deviceId, cameraName, "Noise detected (${"%.0f".format(rmsLevel)} dB)")
                }
                override fun onMotionAlert(deviceId: String, cameraName: String, timestamp: String) {
                    showAlertNotification(context, deviceId, cameraName, "Motion detected")
                }
            }
        )
        client.start()
        onDispose { client.destroy() }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Cameras", style = MaterialTheme.typography.headlineSmall)
        message.value?.let { Text(it) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are camera ids, which must be unique or the lazy list throws.
            items(cameras.value, key = { it.id }) { camera ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(camera.name, style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (camera.isOnline) "Online" else "Offline",
                            color = if (camera.isOnline) Color(0xFF2E7D32) else Color(0xFF757575)
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both route parts are URI-encoded, so a name such as Front/Back
                            // becomes Front%2FBack and stays one segment of the live_view pattern
                            // registered in MainActivity.
                            Button(onClick = { navController.navigate(cameraRoute("live_view", camera.id, camera.name)) }) {
                                Text("Live")
                            }
                            OutlinedButton(onClick = { navController.navigate(cameraRoute("archive", camera.id, camera.name)) }) {
                                Text("Archive")
                            }
                        }
                    }
                }
            }
        }
    }
}

/** An alert on the alerts channel; its tap opens MainActivity with that camera's live view pending. */
private fun showAlertNotification(context: Context, deviceId: String, cameraName: String, text: String) {
    // CLEAR_TASK with NEW_TASK discards the current task, so MainActivity is created afresh and
    // its onCreate reads the route extra.
    val intent = Intent(context, MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_CAMERA_ROUTE, cameraRoute("live_view", deviceId, cameraName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    // The request code is the device id's hash, which gives each camera its own pending intent;
    // FLAG_UPDATE_CURRENT refreshes that camera's extras, and recent Android versions require
    // FLAG_IMMUTABLE or FLAG_MUTABLE.
    val pendingIntent = PendingIntent.getActivity(
        context, deviceId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // High priority governs the alert only on Android versions without notification channels;
    // newer versions take importance from the alerts channel.
    val notification = NotificationCompat.Builder(context, CCTVApplication.CHANNEL_ALERT_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle(cameraName)
        .setContentText(text)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .build()
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Using the same hash as the id means a new alert from a camera replaces its earlier
    // notification instead of stacking.
    manager.notify(deviceId.hashCode(), notification)
}
