package com.prirarex.cctv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.prirarex.cctv.api.ApiClient
import com.prirarex.cctv.api.RegisterRequest
import java.io.File
import kotlinx.coroutines.runBlocking

/** Starts the backend stand-in on 127.0.0.1 and points the app's server settings at it. */
object TestBackend {
    val app: CCTVApplication get() = ApplicationProvider.getApplicationContext()

    fun start(): BackendStandIn = BackendStandIn().also {
        it.start()
        app.setApiBaseUrl(it.apiUrl)
        app.setSignalingUrl(it.signalingUrl)
        ApiClient.resetService()
    }

    /** Registers an account through the app's ApiClient and saves its session, as the login screen does. */
    fun signIn(email: String = "owner@example.com", pin: String? = "1234"): String = runBlocking {
        val token = ApiClient.service.register(RegisterRequest(email, "secret")).body()!!.token
        app.setAuthToken(token)
        app.setUserEmail(email)
        app.setPinCode(pin)
        token
    }

    /** Draws a laid-out view into target/screenshots/NAME.png. */
    fun screenshot(view: View, name: String): File {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots").apply { mkdirs() }.resolve("$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absoluteFile
    }
}
