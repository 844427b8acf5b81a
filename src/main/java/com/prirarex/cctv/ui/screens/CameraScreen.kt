/*
 * Turns the phone into a camera. On first composition it checks camera and microphone permissions,
 * and notification permission from TIRAMISU on, asks only for the missing ones, and starts the
 * foreground service once allowed. The status line reports waiting, running or refused. Stopping
 * ends the service before control goes back through onStop.
 */
package com.prirarex.cctv.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.prirarex.cctv.service.CameraForegroundService

/** Camera mode: asks for the permissions, then runs CameraForegroundService until Stop. */
@Composable
fun CameraScreen(onStop: () -> Unit) {
    val context = LocalContext.current
    var status by remember { mutableStateOf("Waiting for camera and microphone permissions...") }
    // Notifications are asked for only where the runtime permission exists; refusing them does not
    // block the start, since the result check reads only camera and microphone.
    val permissions = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()

    fun startService() {
        CameraForegroundService.start(context)
        status = "This phone is working as a camera"
    }

    // Both entries must be true in the returned map; a missing entry counts as refused.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.CAMERA] == true && result[Manifest.permission.RECORD_AUDIO] == true) startService()
        else status = "Camera and microphone permissions are needed"
    }

    LaunchedEffect(Unit) {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        // Runs once per entry to the screen; when everything is already granted, the service
        // starts without a dialog.
        if (missing.isEmpty()) startService() else launcher.launch(missing.toTypedArray())
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Camera mode", style = MaterialTheme.typography.headlineSmall)
        Text(status)
        // The service is stopped first, so it does not outlive the screen that started it.
        Button(
            onClick = {
                CameraForegroundService.stop(context)
                onStop()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Stop camera") }
    }
}
