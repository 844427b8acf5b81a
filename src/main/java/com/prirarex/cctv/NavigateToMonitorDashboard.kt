/*
 * Callback that pushes the "monitor_dashboard" route, leaving earlier destinations on the back
 * stack.
 */
package com.prirarex.cctv

import androidx.navigation.NavHostController

internal class NavigateToMonitorDashboard(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("monitor_dashboard")
    }
}
