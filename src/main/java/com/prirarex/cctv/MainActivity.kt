/*
 * Hosts every screen in one Compose navigation graph and picks the first screen from stored
 * session state: no auth token means login, a token without a PIN means PIN setup, and both mean
 * PIN entry. A camera route carried by the launching intent is kept in a field. That field is
 * handed, with a callback that clears it, to the PIN setup and PIN entry screens. Other screens
 * move through the shared NavHostController, and the camera and live view screens return by
 * popping the back stack.
 */
package com.prirarex.cctv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.prirarex.cctv.ui.screens.CameraScreen
import com.prirarex.cctv.ui.screens.LiveViewScreen
import com.prirarex.cctv.ui.screens.LoginScreen
import com.prirarex.cctv.ui.screens.MonitorDashboardScreen
import com.prirarex.cctv.ui.screens.RoleSelectionScreen

class MainActivity : ComponentActivity() {

    companion object {
        /** Extra holding a camera route, such as an alert's live view, opened after the PIN. */
        const val EXTRA_CAMERA_ROUTE = "camera_route"
    }

    /**
     * Read from the intent on each onCreate; null when the activity was started without
     * EXTRA_CAMERA_ROUTE.
     */
    private var pendingCameraRoute: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = CCTVApplication.instance
        pendingCameraRoute = intent.getStringExtra(EXTRA_CAMERA_ROUTE)
        // The checks run in order, so a missing token wins even when a PIN is stored.
        val startDestination = when {
            app.getAuthToken() == null -> "login"
            !app.hasPinCode() -> "pin_setup"
            else -> "pin_entry"
        }
        setContent {
            MaterialTheme {
                val navController = rememberNavController()
                val clearPendingCameraRoute = { pendingCameraRoute = null }
                NavHost(navController = navController, startDestination = startDestination) {
                    composable("login") { LoginScreen(navController) }
                    composable("pin_setup") {
                        PinSetupComposable(pendingCameraRoute, clearPendingCameraRoute, navController, app)(this, it)
                    }
                    composable("pin_entry") {
                        PinEntryComposable(pendingCameraRoute, clearPendingCameraRoute, navController, app)(this, it)
                    }
                    composable("role_selection") {
                        RoleSelectionScreen(NavigateToCamera(navController), NavigateToMonitorDashboard(navController))
                    }
                    composable("camera") { CameraScreen(onStop = { navController.popBackStack() }) }
                    composable("monitor_dashboard") { MonitorDashboardScreen(navController) }
                    // Arguments come from the path built by cameraRoute; a missing id becomes an
                    // empty string and a missing name falls back to Camera.
                    composable("live_view/{cameraId}/{cameraName}") {
                        LiveViewScreen(
                            targetCameraId = it.arguments?.getString("cameraId") ?: "",
                            cameraName = it.arguments?.getString("cameraName") ?: "Camera",
                            onBack = { navController.popBackStack() }
                        )
                    }
                    composable("archive/{cameraId}/{cameraName}") { ArchiveViewComposable(navController)(this, it) }
                }
            }
        }
    }
}
