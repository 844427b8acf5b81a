/*
 * Watches the microphone for loud sound and calls back when it crosses a decibel threshold.
 * start() opens a mono 16 kHz PCM AudioRecord and launches one background loop that reads a block,
 * turns its RMS into an approximate dB value, stores it in currentRmsDb, and may fire onNoiseAlert
 * on the main thread. Alerts are spaced at least cooldownMs apart. stop() clears the recording
 * flag, releases the recorder and cancels the loop, and start() may then be called again.
 */
package com.prirarex.cctv.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioAnalyzer(
    private val thresholdDb: Double = 75.0,
    private val cooldownMs: Long = 10000L, // 10 sec
    private val onNoiseAlert: (Double) -> Unit
) {
    companion object {
        private const val TAG = "AudioAnalyzer"
    }

    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private val bufferSize = 1024

    private var audioRecord: AudioRecord? = null
    private var isRecording = false
    private var lastAlertTimestamp = 0L
    /**
     * Latest level from the loop, in the 0–90 dB scale computed below, written from a background
     * thread.
     */
    var currentRmsDb = 0.0
        private set

    /**
     * SupervisorJob keeps the scope usable after stop() cancels its children, so start() can
     * relaunch the loop.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    fun start() {
        if (isRecording) return
        try {
            val minBuf = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            // getMinBufferSize returns a negative error code on failure, in which case the fixed
            // 1024 is used; otherwise the larger of the two is used.
            val actualBuf = if (minBuf > 0) minBuf.coerceAtLeast(bufferSize) else bufferSize

            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                actualBuf
            )

            if (audioRecord != null && audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                audioRecord?.startRecording()
                isRecording = true

                scope.launch {
                    val buffer = ShortArray(bufferSize)
                    while (isRecording && isActive) {
                        // A null recorder yields -1, so the block is skipped and the loop just
                        // waits.
                        val read = audioRecord?.read(buffer, 0, buffer.size) ?: -1
                        if (read > 0) {
                            // Calculate average squared sums for RMS
                            var sum = 0.0
                            for (i in 0 until read) {
                                sum += buffer[i] * buffer[i].toDouble()
                            }

                            val amplitude = sum / read
                            val rms = Math.sqrt(amplitude)

                            // Convert RMS to approximate dB (Scale mapping)
                            val db = if (rms > 1.0) {
                                // Full-scale RMS 32767 maps to 90 dB; RMS 3276.7 maps to 70 dB;
                                // the default 75 dB threshold needs RMS of about 5827.
                                20 * Math.log10(rms / 32767.0) + 90.0
                            } else {
                                0.0
                            }

                            // RMS just above 1 gives a slightly negative value, which this clamps
                            // to zero.
                            val normalizedDb = db.coerceAtLeast(0.0)
                            currentRmsDb = normalizedDb

                            if (normalizedDb >= thresholdDb) {
                                val now = System.currentTimeMillis()
                                // lastAlertTimestamp starts at 0, so the first loud block alerts
                                // at once; with a 10000 ms cooldown, an alert at t blocks further
                                // ones until after t+10000.
                                if (now - lastAlertTimestamp > cooldownMs) {
                                    lastAlertTimestamp = now
                                    Log.w(TAG, "High noise detected: ${"%.1f".format(normalizedDb)} dB")
                                    // The loop suspends until the callback returns on the main
                                    // thread.
                                    withContext(Dispatchers.Main) {
                                        onNoiseAlert(normalizedDb)
                                    }
                                }
                            }
                        }
                        // One read of 1024 samples covers 64 ms of audio, so most of each cycle
                        // goes unanalyzed.
                        delay(300) // Sample samples at around 3Hz to conserve battery
                    }
                }
                Log.i(TAG, "AudioAnalyzer started in low-power mode")
            } else {
                Log.w(TAG, "AudioRecord not initialized (microphone might be shared), skipping background analyzer")
                // Releasing and nulling here leaves isRecording false, so a later start() retries
                // from scratch.
                audioRecord?.release()
                audioRecord = null
            }
        } catch (e: Exception) {
            // Failures such as a missing microphone permission are only logged; isRecording stays
            // false.
            Log.w(TAG, "AudioAnalyzer start failed: ${e.message}")
        }
    }

    fun stop() {
        isRecording = false
        try {
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            // Cancels only the loop; the scope stays active.
            scope.coroutineContext.cancelChildren()
            Log.i(TAG, "AudioAnalyzer stopped")
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping AudioAnalyzer: ${e.message}")
        }
    }
}
