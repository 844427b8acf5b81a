/*
 * Same steps as the direct-IP action but with setServerMode(true): store domain mode, reset the
 * API client, refresh both URL states, then show a toast.
 */
package com.prirarex.cctv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prirarex.cctv.CCTVApplication
import com.prirarex.cctv.api.ApiClient

internal class SwitchToDomainAction(
    private val context: Context,
    private val apiUrl: MutableState<String>,
    private val signalingUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        CCTVApplication.instance.setServerMode(true)
        ApiClient.resetService()
        // Both URLs are read only after the mode change, so the fields show domain-mode addresses.
        apiUrl.value = CCTVApplication.instance.getApiBaseUrl()
        signalingUrl.value = CCTVApplication.instance.getSignalingUrl()
        Toast.makeText(context, "Switched to Domain (camera.example)", Toast.LENGTH_SHORT).show()
    }
}
