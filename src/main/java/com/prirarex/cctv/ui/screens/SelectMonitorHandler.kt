/*
 * Starts monitor registration in a coroutine on the given scope, returning at once so the click
 * handler never waits on the network.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SelectMonitorHandler(
    private val scope: CoroutineScope,
    private val onSelectMonitor: () -> Unit,
    private val deviceName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The device name is read when the request is built, not when this handler was
            // created.
            RegisterMonitorAction(onSelectMonitor, deviceName).invoke()
        }
    }
}
