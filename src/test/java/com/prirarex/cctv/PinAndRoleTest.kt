/*
 * Covers the PIN gate after sign-in and the role selection behind it: setting a first PIN,
 * refusing a wrong one, logging out from PIN entry, and registering this device as a named camera.
 */
package com.prirarex.cctv

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prirarex.cctv.TestBackend.app
import com.prirarex.cctv.TestBackend.enterPin
import com.prirarex.cctv.TestBackend.launch
import com.prirarex.cctv.TestBackend.waitForText
import com.prirarex.cctv.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PinAndRoleTest : BackendTest() {

    @Test
    fun settingAPinOpensRoleSelection() {
        // With no PIN saved, the app asks the user to set one rather than enter one.
        TestBackend.signIn(pin = null)
        launch().use {
            waitForText(rule, "Set a PIN")
            rule.onNodeWithText("PIN").performTextInput("4321")
            rule.onNodeWithText("Save PIN").performClick()
            waitForText(rule, "Choose this device's role")
            assertEquals("4321", app.getPinCode())
        }
    }

    @Test
    fun wrongPinIsRefusedAndTheRightOneUnlocks() {
        TestBackend.signIn()
        launch().use {
            // 0000 differs from the 1234 that signIn saved. The field is then typed into again
            // with the right PIN.
            enterPin(rule, "0000")
            waitForText(rule, "Wrong PIN")
            rule.onNodeWithText("PIN").performTextInput("1234")
            rule.onNodeWithText("Unlock").performClick()
            waitForText(rule, "Choose this device's role")
        }
    }

    @Test
    fun logoutFromPinEntryClearsTheSession() {
        TestBackend.signIn()
        launch().use {
            waitForText(rule, "Enter PIN")
            rule.onNodeWithText("Logout").performClick()
            waitForText(rule, "Sign in")
            // Logout must clear both the token and the PIN.
            assertNull(app.getAuthToken())
            assertNull(app.getPinCode())
        }
    }

    @Test
    fun choosingCameraRegistersThisDeviceAndOpensTheCameraScreen() {
        val token = TestBackend.signIn()
        launch().use {
            enterPin(rule)
            waitForText(rule, "Device name")
            rule.onNodeWithText("Device name").performTextReplacement("Hall camera")
            rule.onNodeWithText("Camera").performClick()
            waitForText(rule, "Camera mode")
        }
        val devices = runBlocking { ApiClient.service.getDevices("Bearer $token") }.body()!!.devices
        // Exactly one device is on the account: this one, under the typed name and the CAMERA
        // role.
        assertEquals(listOf(Triple(app.getCctvDeviceId(), "Hall camera", "CAMERA")), devices.map { Triple(it.id, it.name, it.role) })
    }
}
