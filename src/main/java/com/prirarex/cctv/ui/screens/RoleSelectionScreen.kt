/*
 * Lets the user name this device and pick its role. The name starts from a saved preference, or
 * from the manufacturer and model, and is edited through one shared state. Each role button's
 * handler gets that state, the screen's coroutine scope and the matching navigation callback.
 */
package com.prirarex.cctv.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirarex.cctv.CCTVApplication

/** Names this device and registers it as a camera or a monitor. */
@Composable
fun RoleSelectionScreen(onSelectCamera: () -> Unit, onSelectMonitor: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Remembered, so the default is worked out once and typing is not reset by recomposition; the
    // preference key is read straight from the app's prefs.
    val deviceName = remember {
        mutableStateOf(
            CCTVApplication.instance.prefs.getString("pref_device_name", null) ?: (Build.MANUFACTURER + " " + Build.MODEL)
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Choose this device's role", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = deviceName.value,
            onValueChange = DeviceNameChangeHandler(deviceName),
            label = { Text("Device name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Both handlers get the same name state, so either button sees the latest edit.
        Button(onClick = SelectCameraHandler(scope, onSelectCamera, deviceName), modifier = Modifier.fillMaxWidth()) {
            Text("Camera")
        }
        Button(onClick = SelectMonitorHandler(scope, onSelectMonitor, deviceName), modifier = Modifier.fillMaxWidth()) {
            Text("Monitor")
        }
    }
}
