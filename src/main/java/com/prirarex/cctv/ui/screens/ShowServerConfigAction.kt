/*
 * Click handler that only sets showServerConfig to true; nothing here sets it back.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowServerConfigAction(
    private val showServerConfig: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showServerConfig.value = true
    }
}
