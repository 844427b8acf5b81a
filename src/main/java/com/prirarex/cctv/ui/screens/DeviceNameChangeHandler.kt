/*
 * Keeps the on-screen device name and its saved copy in step on each edit.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState
import com.prirarex.cctv.CCTVApplication

class DeviceNameChangeHandler(
    private val deviceName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        deviceName.value = it
        // Saved right after the state update, without waiting for the write to reach disk.
        CCTVApplication.instance.prefs.edit().putString("pref_device_name", it).apply()
    }
}
