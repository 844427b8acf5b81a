package com.prirarex.cctv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.prirarex.cctv.api.ApiClient
import com.prirarex.cctv.api.RegisterRequest
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import kotlinx.coroutines.test.StandardTestDispatcher

/** Starts the backend stand-in on 127.0.0.1 and points the app's server settings at it. */
object TestBackend {
    val app: CCTVApplication get() = ApplicationProvider.getApplicationContext()

    fun start(): BackendStandIn = BackendStandIn().also {
        it.start()
        app.setApiBaseUrl(it.apiUrl)
        app.setSignalingUrl(it.signalingUrl)
        // The reset comes only after both URLs are saved, so the client is not left built for an
        // earlier address.
        ApiClient.resetService()
    }

    /** Registers an account through the app's ApiClient and saves its session, as the login screen does. */
    fun signIn(email: String = "owner@example.com", pin: String? = "1234"): String = runBlocking {
        // The !! throws if the server gives no body, as when the email is already registered, so
        // call this once per email in a test.
        val token = ApiClient.service.register(RegisterRequest(email, "secret")).body()!!.token
        app.setAuthToken(token)
        app.setUserEmail(email)
        // A null pin leaves the device without a PIN, so the app opens Set a PIN.
        app.setPinCode(pin)
        token
    }

    /**
     * The compose test's own effect dispatcher is unconfined, which would resume the screens'
     * coroutines on OkHttp's threads; a standard one resumes them on the main thread, as the app's.
     */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule() = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    /** Starts MainActivity, with a pending camera route when one is given. */
    fun launch(cameraRoute: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_CAMERA_ROUTE, cameraRoute)
    )

    fun waitForText(rule: ComposeTestRule, text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun enterPin(rule: ComposeTestRule, pin: String = "1234") {
        waitForText(rule, "Enter PIN")
        rule.onNodeWithText("PIN").performTextInput(pin)
        rule.onNodeWithText("Unlock").performClick()
    }

    /** Polls cond, letting the main looper run, for up to ten seconds. */
    fun eventually(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            // check throws IllegalStateException once ten seconds have passed. cond is tested
            // first, so a condition that is already true returns without idling.
            check(System.currentTimeMillis() < end) { "Condition not met in 10 s" }
            // Runs the tasks posted to the main looper, so that main-thread callbacks the
            // condition depends on can happen.
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /** A signaling connection as another device would open it; received messages go to inbox. */
    fun connect(backend: BackendStandIn, token: String, deviceId: String, role: String, inbox: MutableList<String> = mutableListOf()): WebSocket =
        OkHttpClient().newWebSocket(
            Request.Builder().url("${backend.signalingUrl}?token=$token&deviceId=$deviceId&role=$role").build(),
            object : WebSocketListener() {
                // Called on OkHttp's thread, so callers that read inbox while it fills should pass
                // a thread-safe list.
                override fun onMessage(webSocket: WebSocket, text: String) { inbox += text }
            }
        )

    /** Draws a laid-out view into target/screenshots/NAME.png. */
    fun screenshot(view: View, name: String): File {
        // The view must already have a non-zero size. PNG ignores the quality value of 100.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        val file = File("target/screenshots").apply { mkdirs() }.resolve("$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absoluteFile
    }
}

/** A job test: the backend stand-in runs and the app's settings point at it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class BackendTest {
    @get:Rule
    val rule = TestBackend.composeRule()
    lateinit var backend: BackendStandIn

    @Before
    fun startBackend() { backend = TestBackend.start() }

    @After
    fun stopBackend() = backend.stop()
}
