/*
 * Turns a plain click callback into camera registration run in a coroutine, so the caller returns
 * at once.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SelectCameraHandler(
    private val scope: CoroutineScope,
    private val onSelectCamera: () -> Unit,
    private val deviceName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // If the scope is cancelled first, the request stops and onSelectCamera is never called.
        scope.launch {
            RegisterCameraAction(onSelectCamera, deviceName).invoke()
        }
    }
}
