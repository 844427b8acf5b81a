/*
 * Switches the app to direct-IP mode, resets the API client and copies the new API and signaling
 * URLs into the shared UI state, then shows a short toast.
 */
package com.prirarex.cctv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prirarex.cctv.CCTVApplication
import com.prirarex.cctv.api.ApiClient

internal class SwitchToDirectIpAction(
    private val context: Context,
    private val apiUrl: MutableState<String>,
    private val signalingUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        CCTVApplication.instance.setServerMode(false)
        ApiClient.resetService()
        // These are read after setServerMode, so the values match the mode just stored.
        apiUrl.value = CCTVApplication.instance.getApiBaseUrl()
        signalingUrl.value = CCTVApplication.instance.getSignalingUrl()
        Toast.makeText(context, "Switched to Direct Server IP (203.0.113.10)", Toast.LENGTH_SHORT).show()
    }
}
