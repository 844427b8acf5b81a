/*
 * Runs the camera service and a live viewer inside one Robolectric app under two device ids. It
 * checks that the offer, answer and ICE candidates are relayed both ways. It also checks that the
 * viewer's torch and flip buttons reach the camera as control commands that rebind CameraX.
 */
package com.prirarex.cctv

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import com.prirarex.cctv.TestBackend.app
import com.prirarex.cctv.TestBackend.eventually
import com.prirarex.cctv.service.CameraForegroundService
import com.prirarex.cctv.ui.screens.cameraRoute
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class LiveViewTest : BackendTest() {

    private fun cameraLogged(message: String) = ShadowLog.getLogsForTag("CameraService").any { it.msg == message }
    /**
     * Every failed CameraX bind is logged with this prefix, so the length of the list counts bind
     * attempts.
     */
    private fun bindAttempts() = ShadowLog.getLogsForTag("CameraRecorder").map { it.msg }.filter { it.startsWith("Error binding CameraX use cases") }

    @Test
    fun viewerConnectsToTheCameraServiceAndControlsIt() {
        TestBackend.signIn()
        val cameraId = app.getCctvDeviceId()
        val service = Robolectric.buildService(CameraForegroundService::class.java).create()
        eventually { cameraLogged("Signaling connected as CAMERA ($cameraId)") }

        // The same app now views that camera under another device id.
        app.prefs.edit().putString("pref_device_id", "viewer-1").commit()
        TestBackend.launch(cameraRoute("live_view", cameraId, "Porch")).use {
            TestBackend.enterPin(rule)
            TestBackend.waitForText(rule, "Connected")
            eventually {
                backend.relayed.containsAll(listOf(
                    "offer viewer-1->$cameraId", "answer $cameraId->viewer-1",
                    "ice-candidate viewer-1->$cameraId", "ice-candidate $cameraId->viewer-1"
                ))
            }
            // Flip, torch, mute and back are the screen's buttons, in that order.
            rule.onAllNodes(hasClickAction())[1].performClick()
            eventually { cameraLogged("Received control command: torch_on from viewer-1") }
            // The torch command also rebinds, which produces the first logged bind attempt.
            eventually { bindAttempts().isNotEmpty() }
            rule.onAllNodes(hasClickAction())[0].performClick()
            eventually { cameraLogged("Received control command: switch_camera from viewer-1") }
            // Without a camera the rebind fails, but on the main thread, as CameraX requires, and
            // the failed switch binds the back camera (LensFilter:1) again.
            eventually { bindAttempts().size == 3 }
            assertTrue(bindAttempts()[2], "LensFilter:1" in bindAttempts()[2])
            assertTrue(bindAttempts().none { "Not in application's main thread" in it })
        }
        service.destroy()
    }
}
