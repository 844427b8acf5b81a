package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState
import com.prirarex.cctv.CCTVApplication
import com.prirarex.cctv.api.ApiClient
import com.prirarex.cctv.api.Device
import kotlinx.coroutines.CancellationException

class RegisterCameraAction(
    private val onSelectCamera: () -> Unit,
    private val deviceName: MutableState<String>
) {
    suspend fun invoke() {
        try {
            val token = CCTVApplication.instance.getAuthToken() ?: return
            val deviceId = CCTVApplication.instance.getCctvDeviceId()
            // The same device id is sent for either role; only this role string differs.
            val device = Device(deviceId, deviceName.value, "CAMERA")
            ApiClient.service.registerOrUpdateDevice("Bearer $token", device)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Registration failure does not prevent continuing with the selected role
        }
        // Runs after the request returns or fails, so the callback waits on the network. A
        // cancelled caller does not reach it.
        onSelectCamera()
    }
}
