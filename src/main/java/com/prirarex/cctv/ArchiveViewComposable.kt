/*
 * Renders the archive screen for a navigation destination, taking the camera id and name from the
 * back stack entry's arguments and popping the stack on back.
 */
package com.prirarex.cctv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirarex.cctv.ui.screens.ArchiveViewScreen

class ArchiveViewComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Absent arguments leave an empty id; an absent name falls back to "Camera".
        val cameraId = backStackEntry.arguments?.getString("cameraId") ?: ""
        val cameraName = backStackEntry.arguments?.getString("cameraName") ?: "Camera"

        ArchiveViewScreen(
            cameraId = cameraId,
            cameraName = cameraName,
            onGoBack = { navController.popBackStack() }
        )
    }
}
