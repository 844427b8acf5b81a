/*
 * Shows the PIN screen in entry mode; success goes to the pending camera route or
 * "role_selection", and logout clears the session and returns to login.
 */
package com.prirarex.cctv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirarex.cctv.ui.screens.PinScreen
import com.prirarex.cctv.ui.screens.PinScreenMode

/**
 * The pending route is read once at construction, so a later change needs a new instance.
 */
class PinEntryComposable(
    private val pendingCameraRoute: String?,
    private val onClearPendingCameraRoute: () -> Unit,
    private val navController: NavHostController,
    private val app: CCTVApplication
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        PinScreen(
            mode = PinScreenMode.ENTER,
            onPinSuccess = NavigateAfterPinEntry(pendingCameraRoute, onClearPendingCameraRoute, navController),
            onLogout = LogoutAndNavigateToLoginFromPinEntry(app, navController)
        )
    }
}
