package com.prirarex.cctv

import android.Manifest
import android.os.SystemClock
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.prirarex.cctv.TestBackend.app
import com.prirarex.cctv.TestBackend.eventually
import com.prirarex.cctv.api.ApiClient
import com.prirarex.cctv.audio.AudioAnalyzer
import com.prirarex.cctv.camera.CameraRecorder
import com.prirarex.cctv.camera.MotionDetector
import com.prirarex.cctv.service.CameraForegroundService
import com.prirarex.cctv.ui.screens.RegisterCameraAction
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog

class CameraModeTest : BackendTest() {
    private lateinit var token: String

    @Before
    fun setUp() {
        token = TestBackend.signIn()
        runBlocking { RegisterCameraAction({}, mutableStateOf("Porch")).invoke() }
    }

    /**
     * single() throws unless the account holds exactly one device, which setUp ensures.
     */
    private fun thisDevice() = runBlocking { ApiClient.service.getDevices("Bearer $token") }.body()!!.devices.single()

    @Test
    fun cameraScreenRunsTheServiceOnlineAsCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        TestBackend.launch("camera").use {
            TestBackend.enterPin(rule)
            TestBackend.waitForText(rule, "This phone is working as a camera")
            // Robolectric records started services but does not run them. The test therefore takes
            // the intent and builds the service itself, and create runs only onCreate.
            val intent = shadowOf(app).nextStartedService
            assertEquals(CameraForegroundService::class.java.name, intent.component!!.className)
            val service = Robolectric.buildService(CameraForegroundService::class.java, intent).create()
            assertNotNull(shadowOf(service.get()).lastForegroundNotification)
            eventually { thisDevice().isOnline }
            assertEquals("CAMERA", thisDevice().role)

            rule.onNodeWithText("Stop camera").performClick()
            assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
            // Robolectric does not run onDestroy on its own either, so it is called by hand here,
            // and only after that should the device show as offline.
            service.destroy()
            eventually { !thisDevice().isOnline }
        }
    }

    @Test
    fun loudAudioSendsANoiseAlertAndQuietAudioDoesNot() {
        // The shadow source reads this on every call, so changing it mid-test turns quiet audio
        // into loud audio without restarting the service.
        var level: Short = 100
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                audioData.fill(level, offset, offset + size)
                return size
            }
        })
        val service = Robolectric.buildService(CameraForegroundService::class.java).create()
        // Gives the service time to read and analyse quiet samples before checking that none of
        // them raised an alert.
        Thread.sleep(1500)
        assertTrue(backend.noiseAlerts.isEmpty())
        level = 20000
        eventually { backend.noiseAlerts.any { it.get("deviceId").asString == app.getCctvDeviceId() } }
        service.destroy()
    }

    @Test
    fun noiseAnalyzerStartedAgainAfterStopStillAlerts() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                audioData.fill(20000, offset, offset + size)
                return size
            }
        })
        val alerts = CopyOnWriteArrayList<Double>()
        // A zero cooldown stops the first alert from being held back. The check then depends only
        // on whether the restarted analyzer reads audio again.
        val analyzer = AudioAnalyzer(cooldownMs = 0) { alerts += it }
        analyzer.start()
        analyzer.stop()
        analyzer.start()
        eventually { alerts.isNotEmpty() }
        analyzer.stop()
    }

    @Test
    fun motionGoesOutOverSignalingAndRest() {
        val monitorInbox = CopyOnWriteArrayList<String>()
        // A second client on the account connects as a monitor so the signaling broadcast of the
        // alert shows up in its inbox. The list is thread-safe because OkHttp appends to it from
        // its own thread.
        TestBackend.connect(backend, token, "monitor-1", "MONITOR", monitorInbox)
        val service = Robolectric.buildService(CameraForegroundService::class.java).create()
        eventually { thisDevice().isOnline }
        // The recorder hands MotionDetector's timestamps to the service, as CameraX would.
        val recorder = CameraForegroundService::class.java.getDeclaredField("cameraRecorder").apply { isAccessible = true }.get(service.get())
        @Suppress("UNCHECKED_CAST")
        val onMotion = CameraRecorder::class.java.getDeclaredField("onMotionDetected").apply { isAccessible = true }.get(recorder) as (String) -> Unit
        onMotion("2026-01-02T10:00:00.000Z")
        eventually { backend.motionAlerts.any { it.get("timestamp").asString == "2026-01-02T10:00:00.000Z" } }
        eventually { monitorInbox.any { it.contains("\"motion-alert\"") && it.contains("\"cameraName\":\"Porch\"") } }
        service.destroy()
    }

    private fun frame(luma: Int, timestampNs: Long, closed: MutableList<Long>): ImageProxy {
        // Each method of the proxied interface is answered by its name alone, and its arguments
        // are ignored.
        fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> answer(method.name) })
        val plane = proxy(ImageProxy.PlaneProxy::class.java) {
            // A 64 by 48 luma plane filled with a single value, with a row stride of 64. Any other
            // plane getter returns 1.
            when (it) { "getBuffer" -> ByteBuffer.wrap(ByteArray(64 * 48) { luma.toByte() }); "getRowStride" -> 64; else -> 1 }
        }
        val info = proxy(ImageInfo::class.java) { timestampNs }
        return proxy(ImageProxy::class.java) {
            when (it) {
                "getPlanes" -> arrayOf(plane); "getWidth" -> 64; "getHeight" -> 48; "getImageInfo" -> info
                else -> { closed += timestampNs; null }
            }
        }
    }

    @Test
    fun motionDetectorReportsAChangedFrameOnceInItsCooldown() {
        val events = mutableListOf<String>()
        val closed = mutableListOf<Long>()
        val detector = MotionDetector(onMotionDetected = { events += it })
        val t0 = SystemClock.elapsedRealtimeNanos()
        detector.analyze(frame(100, t0, closed))
        detector.analyze(frame(100, t0 + 1_000_000_000, closed))
        assertTrue(events.isEmpty())
        detector.analyze(frame(200, t0 + 2_000_000_000, closed))
        detector.analyze(frame(100, t0 + 3_000_000_000, closed))
        assertEquals(1, events.size)
        assertTrue(events[0], events[0].matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        detector.analyze(frame(200, t0 + 8_000_000_000, closed))
        assertEquals(2, events.size)
        assertEquals(5, closed.size)
    }

    @Test
    fun segmentFileIsDeletedOnlyOnceTheServerTookIt() {
        // A registry that never moves past its initial state. The recorder is only used for
        // uploadChunk here.
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry(this) }
        val file = File(app.cacheDir, "chunk_test.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // uploadChunk is what the recorder runs when CameraX finalizes a segment.
        val upload = CameraRecorder::class.java.getDeclaredMethod("uploadChunk", File::class.java, Long::class.java, Long::class.java)
            .apply { isAccessible = true }
        // With a token the server refuses, the upload fails with 401 and the file must stay on
        // disk.
        app.setAuthToken("not-a-token")
        upload.invoke(CameraRecorder(app, owner), file, 0L, 60_000L)
        eventually { ShadowLog.getLogsForTag("CameraRecorder").any { it.msg.startsWith("Upload failed HTTP 401") } }
        assertTrue(file.exists())
        app.setAuthToken(token)
        // stop() comes before the Finalize event of the last segment.
        upload.invoke(CameraRecorder(app, owner).apply { stop() }, file, 0L, 60_000L)
        eventually { !file.exists() }
        // The last two arguments of uploadChunk are epoch milliseconds. An end of 60000 therefore
        // becomes 1970-01-01T00:01:00.000Z, and the size is the file's 2048 bytes.
        val recordings = runBlocking { ApiClient.service.getTimeline("Bearer $token", app.getCctvDeviceId()) }.body()!!.recordings
        assertEquals(listOf("1970-01-01T00:01:00.000Z" to 2048L), recordings.map { it.endTime to it.sizeBytes })
    }
}
