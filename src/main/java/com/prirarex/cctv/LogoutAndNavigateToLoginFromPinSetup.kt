/*
 * A logout callback for PIN setup: ends the stored session, then opens the login route with
 * PopUpToPinSetupForLogin's options.
 */
package com.prirarex.cctv

import androidx.navigation.NavHostController

internal class LogoutAndNavigateToLoginFromPinSetup(
    private val app: CCTVApplication,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // The session is cleared before navigating, so login opens without a session.
        app.clearSession()
        navController.navigate("login", PopUpToPinSetupForLogin)
    }
}
