/*
 * A CameraX frame analyzer. Each frame is sampled on a coarse grid and compared with the previous
 * sample, and a large enough change produces a UTC timestamp callback once the cooldown has
 * passed. The only state kept between frames is the last luma grid and the time of the last
 * reported motion.
 */
package com.prirarex.cctv.camera

import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Compares each frame's luma (Y plane, every STEP-th pixel) with the previous frame's and reports
 * motion when enough samples changed, at most once per cooldownMs of frame time.
 */
class MotionDetector(
    private val pixelThreshold: Int = 25,
    private val changedFraction: Double = 0.05,
    private val cooldownMs: Long = 5000L,
    private val onMotionDetected: (String) -> Unit
) : ImageAnalysis.Analyzer {
    companion object {
        private const val STEP = 8
    }

    private var previousLuma: IntArray? = null
    private var lastMotionMs: Long? = null

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val buffer = plane.buffer
            // One slot per grid point, rounding up: a 640x480 frame gives 60 rows times 80
            // columns, which is 4800 samples.
            val luma = IntArray(((image.height + STEP - 1) / STEP) * ((image.width + STEP - 1) / STEP))
            var i = 0
            for (y in 0 until image.height step STEP) {
                for (x in 0 until image.width step STEP) {
                    // The mask turns the signed byte into a 0 to 255 brightness.
                    luma[i++] = buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF
                }
            }
            val previous = previousLuma
            // Stored before the checks, so each frame is compared with the one just before it; a
            // first frame or a size change only primes the grid.
            previousLuma = luma
            if (previous == null || previous.size != luma.size) return

            val changed = luma.indices.count { abs(luma[it] - previous[it]) > pixelThreshold }
            // With the defaults and 4800 samples, at least 240 samples must differ by more than
            // 25.
            if (changed < luma.size * changedFraction) return

            // The sensor timestamp runs on the elapsed-realtime clock; it is moved onto wall time.
            val frameMs = System.currentTimeMillis() -
                (SystemClock.elapsedRealtimeNanos() - image.imageInfo.timestamp) / 1_000_000
            val last = lastMotionMs
            // A suppressed frame leaves lastMotionMs alone, so the cooldown runs from the last
            // reported motion.
            if (last != null && frameMs - last < cooldownMs) return
            lastMotionMs = frameMs
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            onMotionDetected(format.format(Date(frameMs)))
        } finally {
            // Closed on every path, including the early returns, because CameraX holds back
            // further frames until the image is closed.
            image.close()
        }
    }
}
