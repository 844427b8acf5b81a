package com.prirarex.cctv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: the backend stand-in on 127.0.0.1, the app's API and signaling settings pointed
 * at it, then CCTVApplication and MainActivity; prints the screen's texts and saves its PNG.
 *   mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:org.junit.Rule
    val rule = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Test
    fun launch() {
        val backend = TestBackend.start()
        println("Backend stand-in: ${backend.apiUrl}")
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            rule.waitForIdle()
            val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
            }
            println("Screen texts: " + texts.distinct().joinToString(" | "))
            println("Screenshot: " + TestBackend.screenshot(activity.window.decorView, "run-app"))
        }
    }
}
