package com.prirarex.cctv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Test

/**
 * Starts the app: the backend stand-in on 127.0.0.1 with the app's API and signaling settings
 * pointed at it (BackendTest), then CCTVApplication and MainActivity; prints the texts of the
 * screen that opened and saves it as a PNG.   mvn -q test -Dtest=RunApp
 */
class RunApp : BackendTest() {
    @Test
    fun launch() {
        println("Backend stand-in: API ${backend.apiUrl}  signaling ${backend.signalingUrl}")
        TestBackend.launch().onActivity { activity ->
            rule.waitForIdle()
            // Walks each semantics tree level by level. generateSequence yields the next level's
            // children until a level is empty, and each node's Text values are collected.
            val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
            }
            // distinct drops repeated texts and keeps them in the order they were first seen.
            println("Screen texts: " + texts.distinct().joinToString(" | "))
            println("Screenshot: " + TestBackend.screenshot(activity.window.decorView, "run-app"))
        }
    }
}
