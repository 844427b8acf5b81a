/*
 * Callback that pushes the "camera" route, with no pop-up options applied.
 */
package com.prirarex.cctv

import androidx.navigation.NavHostController

internal class NavigateToCamera(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("camera")
    }
}
