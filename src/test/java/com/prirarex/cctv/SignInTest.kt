package com.prirarex.cctv

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prirarex.cctv.TestBackend.app
import com.prirarex.cctv.TestBackend.launch
import com.prirarex.cctv.TestBackend.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : BackendTest() {

    /**
     * Uses replacement rather than input, so text left from an earlier submit is overwritten.
     */
    private fun submit(email: String, password: String, button: String) {
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText(button).performClick()
    }

    @Test
    fun startDestinationFollowsTheSavedSession() {
        launch().use { waitForText(rule, "Sign in") }
        app.setAuthToken("token")
        launch().use { waitForText(rule, "Set a PIN") }
        app.setPinCode("1234")
        launch().use { waitForText(rule, "Enter PIN") }
    }

    @Test
    fun registerThenLoginWithWrongAndRightPassword() {
        launch().use {
            submit("owner@example.com", "secret", "Register")
            waitForText(rule, "Set a PIN")
            assertEquals("owner@example.com", app.getUserEmail())
        }
        // clearSession leaves the account on the server, so logging in with it works next.
        app.clearSession()
        launch().use {
            submit("owner@example.com", "wrong", "Login")
            waitForText(rule, "Server refused: HTTP 401")
            assertNull(app.getAuthToken())
            submit("owner@example.com", "secret", "Login")
            waitForText(rule, "Set a PIN")
        }
    }

    @Test
    fun emptyFieldOrTakenEmailStays() {
        TestBackend.signIn("owner@example.com")
        app.clearSession()
        launch().use {
            submit("", "secret", "Login")
            // Checked without waiting, because empty fields are refused on the screen before any
            // request is made.
            rule.onNodeWithText("Enter email and password").assertExists()
            submit("owner@example.com", "other", "Register")
            // signIn already registered this email, so Register is refused with 409 and no token
            // is saved.
            waitForText(rule, "Server refused: HTTP 409")
            assertNull(app.getAuthToken())
        }
    }

    @Test
    fun serverDialogSavesTheUrlsThatTheNextLoginUses() {
        TestBackend.signIn("owner@example.com")
        app.clearSession()
        // An unreachable port, so the login below succeeds only if the dialog's saved URLs are
        // used.
        app.setApiBaseUrl("http://127.0.0.1:1/")
        launch().use {
            rule.onNodeWithContentDescription("Server settings").performClick()
            rule.onNodeWithText("Domain").performClick()
            assertEquals(CCTVApplication.DOMAIN_API, app.getApiBaseUrl())
            rule.onNodeWithText("Direct IP").performClick()
            assertEquals(CCTVApplication.DEFAULT_SIGNALING_IP, app.getSignalingUrl())
            assertTrue(app.getApiBaseUrl().startsWith("https://") && app.getSignalingUrl().startsWith("wss://"))
            rule.onNodeWithText("API URL").performTextReplacement(backend.apiUrl)
            rule.onNodeWithText("Signaling URL").performTextReplacement(backend.signalingUrl)
            rule.onNodeWithText("Save").performClick()
            assertEquals(backend.signalingUrl, app.getSignalingUrl())
            submit("owner@example.com", "secret", "Login")
            waitForText(rule, "Set a PIN")
        }
    }
}
