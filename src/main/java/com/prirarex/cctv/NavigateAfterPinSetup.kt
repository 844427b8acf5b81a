package com.prirarex.cctv

import androidx.navigation.NavHostController

internal class NavigateAfterPinSetup(
    private val pendingCameraRoute: String?,
    private val onClearPendingCameraRoute: () -> Unit,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // A pending camera route takes precedence over the role selection screen
        val destination = pendingCameraRoute ?: "role_selection"
        // Cleared before navigating so the route is used once; destination already holds it.
        onClearPendingCameraRoute()
        navController.navigate(destination, PopUpToPinSetupOptions)
    }
}
