/*
 * Shows the PIN screen in setup mode; success clears the pending route, goes to it or
 * "role_selection", and pops "pin_setup".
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
class PinSetupComposable(
    private val pendingCameraRoute: String?,
    private val onClearPendingCameraRoute: () -> Unit,
    private val navController: NavHostController,
    private val app: CCTVApplication
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        PinScreen(
            mode = PinScreenMode.SETUP,
            onPinSuccess = NavigateAfterPinSetup(pendingCameraRoute, onClearPendingCameraRoute, navController),
            onLogout = LogoutAndNavigateToLoginFromPinSetup(app, navController)
        )
    }
}
