/*
 * Tests the monitor role: the dashboard's camera list and online badges, a noise alert
 * notification that reopens its camera after the PIN, and the archive's list, sizes and playback
 * of uploaded segments. setUp registers Porch and Garage as cameras but connects only Porch to
 * signaling. Each test therefore starts with one camera online and one offline. Requests go
 * straight through ApiClient with the test's token to act as the other devices.
 */
package com.prirarex.cctv

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.prirarex.cctv.TestBackend.app
import com.prirarex.cctv.TestBackend.enterPin
import com.prirarex.cctv.TestBackend.eventually
import com.prirarex.cctv.TestBackend.waitForText
import com.prirarex.cctv.api.ApiClient
import com.prirarex.cctv.api.Device
import com.prirarex.cctv.api.NoiseAlertRequest
import com.prirarex.cctv.ui.screens.cameraRoute
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MonitorTest : BackendTest() {
    private lateinit var token: String

    @Before
    fun setUp() {
        token = TestBackend.signIn()
        runBlocking {
            ApiClient.service.registerOrUpdateDevice("Bearer $token", Device("cam-porch", "Porch", "CAMERA"))
            ApiClient.service.registerOrUpdateDevice("Bearer $token", Device("cam-garage", "Garage", "CAMERA"))
        }
        TestBackend.connect(backend, token, "cam-porch", "CAMERA")
        eventually { online("cam-porch") }
    }

    /**
     * Returns true once the server lists deviceId as online. It is used with eventually to wait
     * for signaling connections.
     */
    private fun online(deviceId: String) =
        runBlocking { ApiClient.service.getDevices("Bearer $token") }.body()!!.devices.any { it.id == deviceId && it.isOnline }

    /** PIN, then Monitor in the role selection; returns once the dashboard's signaling is online. */
    private fun openDashboard() {
        enterPin(rule)
        waitForText(rule, "Monitor")
        rule.onNodeWithText("Monitor").performClick()
        waitForText(rule, "Garage")
        // The dashboard device's own signaling connection must be up before the tests push events
        // to it.
        eventually { online(app.getCctvDeviceId()) }
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun dashboardListsTheCamerasAndFollowsTheirOnlineState() {
        TestBackend.launch().use {
            openDashboard()
            assertEquals(1 to 1, count("Online") to count("Offline"))
            TestBackend.connect(backend, token, "cam-garage", "CAMERA")
            // Connecting Garage's socket is enough to flip its badge, without reloading the
            // dashboard.
            rule.waitUntil(10_000) { count("Online") == 2 }
        }
    }

    @Test
    fun noiseAlertNotificationOpensThatCameraAfterThePin() {
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        TestBackend.launch().use {
            openDashboard()
            // The alert is sent over REST for Porch while the dashboard is open, and the test then
            // waits for a notification to be posted.
            runBlocking { ApiClient.service.sendNoiseAlert("Bearer $token", NoiseAlertRequest("cam-porch", 82.0, "2026-01-02T10:00:00.000Z")) }
            eventually { manager.allNotifications.isNotEmpty() }
        }
        // Read after the scenario has closed, since the notification outlives the activity.
        // Exactly one must exist.
        val notification = manager.allNotifications.single()
        assertEquals(CCTVApplication.CHANNEL_ALERT_ID, notification.channelId)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("live_view/cam-porch/Porch", intent.getStringExtra(MainActivity.EXTRA_CAMERA_ROUTE))
        // Launching with the notification's intent opens the live view only after the PIN, and the
        // viewer starts its offer at once.
        ActivityScenario.launch<MainActivity>(intent).use {
            enterPin(rule)
            waitForText(rule, "Offer sent...")
            assertEquals(1, count("Porch"))
        }
    }

    /**
     * Uploads a segment as cam-porch in a multipart form: the device id, start and end as text
     * parts, and the bytes as the video part.
     */
    private fun upload(startTime: String, endTime: String, bytes: Int) = runBlocking {
        val text = "text/plain".toMediaType()
        ApiClient.service.uploadSegment(
            "Bearer $token", "cam-porch".toRequestBody(text), startTime.toRequestBody(text), endTime.toRequestBody(text),
            MultipartBody.Part.createFormData("video", "chunk.mp4", ByteArray(bytes).toRequestBody("video/mp4".toMediaType()))
        ).body()!!.recording
    }

    /**
     * Searches the view tree depth-first and returns the first PlayerView, or null when there is
     * none.
     */
    private fun findPlayerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findPlayerView(group.getChildAt(it)) } }

    @Test
    fun archiveListsTheRecordingsAndPlaysTheOneTapped() {
        val defaultZone = TimeZone.getDefault()
        // UTC makes the list show the uploaded UTC times unchanged. The old zone is restored in
        // finally so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // 1,572,864 bytes is 1.5 × 1,048,576 and 524,288 is 0.5 × 1,048,576, which gives the
            // 1.5 MB and 0.5 MB labels.
            val first = upload("2026-01-02T10:00:00.000Z", "2026-01-02T10:05:00.000Z", 1_572_864)
            upload("2026-01-02T11:00:00.000Z", "2026-01-02T11:05:00.000Z", 524_288)
            TestBackend.launch(cameraRoute("archive", "cam-porch", "Porch")).use { scenario ->
                enterPin(rule)
                waitForText(rule, "2026-01-02 10:00:00 – 10:05:00")
                assertEquals(1 to 1, count("1.5 MB") to count("0.5 MB"))
                rule.onNodeWithText("2026-01-02 11:00:00 – 11:05:00").assertExists()
                rule.onNodeWithText("2026-01-02 10:00:00 – 10:05:00").performClick()
                rule.waitForIdle()
                var uri = ""
                // The player's current item must be the tapped recording's stream URL, built with
                // this token.
                scenario.onActivity { uri = findPlayerView(it.window.decorView)!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString() }
                assertEquals(first.getStreamUrl(app.getApiBaseUrl(), token), uri)
                // Fetching that URL must return the whole upload as video/mp4.
                val served = OkHttpClient().newCall(Request.Builder().url(uri).build()).execute()
                assertEquals("video/mp4" to 1_572_864, served.header("Content-Type") to served.body!!.bytes().size)
            }
        } finally {
            TimeZone.setDefault(defaultZone)
        }
    }

    @Test
    fun archiveWithoutRecordingsSaysSo() {
        TestBackend.launch(cameraRoute("archive", "cam-garage", "Garage")).use {
            enterPin(rule)
            waitForText(rule, "No recordings")
        }
    }
}
