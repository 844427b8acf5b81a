/*
 * Keeps a camera device recording, streaming and reporting while the app is in the background.
 * onCreate takes a partial wake lock, posts the persistent notification and then builds the
 * pipeline: a WebRTC manager whose camera texture helper is handed to the CameraX recorder, a
 * signaling client whose listener drives the offer/answer/ICE exchange and torch or camera-switch
 * commands, a noise analyzer and a 30-second heartbeat. Motion and noise alerts are uploaded to
 * the REST backend from the IO scope. The viewer id stored by incoming offers or offer requests
 * decides where outgoing ICE candidates go. onDestroy cancels the scope and tears every part down,
 * releasing the wake lock last.
 */
package com.prirarex.cctv.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService

import com.prirarex.cctv.CCTVApplication
import com.prirarex.cctv.MainActivity
import com.prirarex.cctv.R
import com.prirarex.cctv.api.ApiClient
import com.prirarex.cctv.api.Device
import com.prirarex.cctv.api.MotionAlertRequest
import com.prirarex.cctv.api.NoiseAlertRequest
import com.prirarex.cctv.audio.AudioAnalyzer
import com.prirarex.cctv.camera.CameraRecorder
import com.prirarex.cctv.webrtc.SignalingClient
import com.prirarex.cctv.webrtc.WebRTCManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class CameraForegroundService : LifecycleService() {

    private val TAG = "CameraService"
    private val NOTIFICATION_ID = 1001

    private var wakeLock: PowerManager.WakeLock? = null
    private var webRTCManager: WebRTCManager? = null
    private var cameraRecorder: CameraRecorder? = null
    private var signalingClient: SignalingClient? = null
    private var audioAnalyzer: AudioAnalyzer? = null

    /**
     * SupervisorJob keeps one failing heartbeat or alert coroutine from cancelling the others, and
     * IO suits the blocking network calls. The scope is cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var heartbeatJob: Job? = null
    /**
     * Only one viewer is tracked, and each new offer or offer request overwrites it. While it is
     * null, locally gathered ICE candidates are dropped rather than sent.
     */
    private var currentViewerDeviceId: String? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, CameraForegroundService::class.java)
            // startForegroundService obliges the service to call startForeground soon after it
            // starts, which onCreate does through startForegroundNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, CameraForegroundService::class.java)
            context.stopService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "CameraForegroundService onCreate")
        // The wake lock and the foreground notification come before the pipeline, so the CPU stays
        // awake and the service is already foreground when the camera and microphone open.
        acquireWakeLock()
        startForegroundNotification()
        
        initSurveillancePipeline()
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "CCTV:CameraForegroundServiceWakeLock"
        ).apply {
            // A non-counted lock is freed by the single release in onDestroy however it was
            // acquired. The 24-hour timeout (86,400,000 ms) lets it lapse by itself even if the
            // service keeps running.
            setReferenceCounted(false)
            acquire(24 * 60 * 60 * 1000L /* 24 hours */)
        }
        Log.i(TAG, "Acquired PARTIAL_WAKE_LOCK")
    }

    private fun startForegroundNotification() {
        val launchIntent = Intent(this, MainActivity::class.java)
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused for each
        // build. FLAG_IMMUTABLE stops receivers from altering the launch intent.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, pendingIntentFlags)

        val notification = NotificationCompat.Builder(this, CCTVApplication.CHANNEL_SERVICE_ID)
            .setContentTitle(getString(R.string.camera_service_running))
            .setContentText(getString(R.string.camera_service_desc))
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // The overload that takes a service type exists only from API 29, and DATA_SYNC is added
        // only from API 30. Older versions fall back to the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun initSurveillancePipeline() {
        val app = CCTVApplication.instance
        // A missing token becomes an empty string instead of stopping the startup.
        val token = app.getAuthToken() ?: ""
        val deviceId = app.getCctvDeviceId()
        val wsUrl = app.getSignalingUrl()

        webRTCManager = WebRTCManager(
            context = applicationContext,
            onIceCandidate = { candidate ->
                currentViewerDeviceId?.let { viewerId ->
                    signalingClient?.sendIceCandidate(viewerId, candidate)
                }
            }
        )

        // This must run before CameraRecorder is built, because the texture helper it returns is
        // shared with the recorder. The !! cannot fail here, since the manager was assigned just
        // above.
        val textureHelper = webRTCManager!!.initCameraXMediaTracks()

        cameraRecorder = CameraRecorder(
            context = applicationContext,
            lifecycleOwner = this,
            surfaceTextureHelper = textureHelper,
            chunkDurationMs = 5 * 60 * 1000L, // 5 minutes
            onMotionDetected = { timestamp ->
                handleMotionDetected(deviceId, timestamp)
            }
        )
        cameraRecorder?.start()

        signalingClient = SignalingClient(
            serverUrl = wsUrl,
            token = token,
            deviceId = deviceId,
            role = "CAMERA",
            listener = object : SignalingClient.Listener {
                override fun onConnected() {
                    Log.i(TAG, "Signaling connected as CAMERA ($deviceId)")
                }
                override fun onDisconnected() {
                    Log.w(TAG, "Signaling disconnected")
                }
                override fun onOfferReceived(fromDeviceId: String, sdp: SessionDescription) {
                    Log.i(TAG, "Received offer from viewer: $fromDeviceId")
                    // The viewer is stored before the offer is handled, so candidates gathered
                    // while the answer is being made go to this viewer.
                    currentViewerDeviceId = fromDeviceId
                    handleViewerOffer(fromDeviceId, sdp)
                }
                override fun onAnswerReceived(fromDeviceId: String, sdp: SessionDescription) {
                    Log.i(TAG, "Received answer from: $fromDeviceId")
                    // This applies the viewer's answer to the peer connection made in
                    // sendOfferToViewer. The sender id is not compared with currentViewerDeviceId.
                    webRTCManager?.setRemoteDescription(sdp)
                }
                override fun onIceCandidateReceived(fromDeviceId: String, candidate: IceCandidate) {
                    Log.d(TAG, "Received ICE candidate from $fromDeviceId")
                    webRTCManager?.addIceCandidate(candidate)
                }
                override fun onControlCommand(fromDeviceId: String, action: String, data: String?) {
                    Log.i(TAG, "Received control command: $action from $fromDeviceId")
                    // Unknown actions do nothing, and the data argument is ignored by every
                    // branch.
                    when (action) {
                        "toggle_flash" -> cameraRecorder?.toggleTorch()
                        "torch_on" -> cameraRecorder?.setTorch(true)
                        "torch_off" -> cameraRecorder?.setTorch(false)
                        // Commands arrive on the socket's thread; CameraX rebinds only on the main thread.
                        "switch_camera" -> serviceScope.launch(Dispatchers.Main) { cameraRecorder?.switchCamera() }
                    }
                }
                override fun onDeviceStatus(deviceId: String, isOnline: Boolean) {}
                // This is the flow where the camera makes the offer, the opposite of
                // onOfferReceived, where the viewer does.
                override fun onRequestOffer(fromDeviceId: String) {
                    Log.i(TAG, "Viewer $fromDeviceId requested WebRTC offer")
                    currentViewerDeviceId = fromDeviceId
                    sendOfferToViewer(fromDeviceId)
                }
            }
        )
        signalingClient?.start()

        // The 75 dB threshold and 10,000 ms cooldown are passed as given, and AudioAnalyzer
        // decides how to apply them. Each alert forwards the measured RMS level to the backend.
        audioAnalyzer = AudioAnalyzer(
            thresholdDb = 75.0,
            cooldownMs = 10000L,
            onNoiseAlert = { rmsDb ->
                sendNoiseAlertToBackend(deviceId, rmsDb)
            }
        )
        audioAnalyzer?.start()

        startHeartbeatLoop(deviceId)
    }

    private fun startHeartbeatLoop(deviceId: String) {
        // Cancelling any earlier job means a second call replaces the loop instead of running two.
        heartbeatJob?.cancel()
        heartbeatJob = serviceScope.launch {
            while (isActive) {
                // The delay comes first, so the first heartbeat is sent 30 s after startup. It is
                // also the point where cancellation takes effect.
                delay(30000) // 30 seconds interval
                try {
                    // Without a token, continue skips this beat and waits another 30 s instead of
                    // ending the loop.
                    val token = CCTVApplication.instance.getAuthToken() ?: continue
                    val prefs = CCTVApplication.instance.prefs
                    // A saved name wins. Otherwise, for example, manufacturer "Acme" and model
                    // "X1" give "Acme X1".
                    val deviceName = prefs.getString("pref_device_name", null) ?: (Build.MANUFACTURER + " " + Build.MODEL)
                    
                    ApiClient.service.registerOrUpdateDevice(
                        "Bearer $token",
                        Device(
                            id = deviceId,
                            name = deviceName,
                            role = "CAMERA"
                        )
                    )
                } catch (e: Exception) {
                    // Ignored; the next iteration retries
                }
            }
        }
    }

    private fun handleMotionDetected(deviceId: String, timestamp: String) {
        Log.i(TAG, "🚨 Motion detected on camera $deviceId at $timestamp")
        // The signaling alert goes out at once on the caller's thread, independent of the backend
        // upload launched below.
        signalingClient?.sendMotionAlert(deviceId, timestamp)

        serviceScope.launch {
            try {
                // When no one is signed in, the backend upload is skipped, but the signaling alert
                // above has already been sent.
                val token = CCTVApplication.instance.getAuthToken() ?: return@launch
                val req = MotionAlertRequest(deviceId, timestamp)
                val resp = ApiClient.service.sendMotionAlert("Bearer $token", req)
                if (resp.isSuccessful) Log.i(TAG, "Motion alert confirmed by server")
            } catch (e: Exception) {
                Log.e(TAG, "Error pushing motion alert to backend: ${e.message}")
            }
        }
    }

    private fun handleViewerOffer(viewerDeviceId: String, offer: SessionDescription) {
        val manager = webRTCManager ?: return
        // A fresh peer connection is made for each offer. The answer is created only in the
        // callback because WebRTC needs the remote offer applied before it can answer.
        manager.createPeerConnection(isCamera = true)
        manager.setRemoteDescription(offer) {
            manager.createAnswer { answer ->
                signalingClient?.sendAnswer(viewerDeviceId, answer)
            }
        }
    }

    private fun sendOfferToViewer(viewerDeviceId: String) {
        val manager = webRTCManager ?: return
        manager.createPeerConnection(isCamera = true)
        // The offer reaches signaling only from the callback, once createOffer produces it.
        manager.createOffer { offer ->
            signalingClient?.sendOffer(viewerDeviceId, offer)
        }
    }

    private fun sendNoiseAlertToBackend(deviceId: String, rmsDb: Double) {
        serviceScope.launch {
            try {
                val token = CCTVApplication.instance.getAuthToken() ?: return@launch
                // A new formatter is made on each call because SimpleDateFormat is not thread-safe
                // and these coroutines may run in parallel. It gives UTC time to the millisecond
                // with a literal Z.
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                val currentIsoTime = format.format(Date())
                
                val req = NoiseAlertRequest(deviceId, rmsDb, currentIsoTime)
                val resp = ApiClient.service.sendNoiseAlert("Bearer $token", req)
                if (resp.isSuccessful) Log.i(TAG, "Noise alert successfully pushed to backend")
                else Log.e(TAG, "Noise alert failed HTTP ${resp.code()}")
            } catch (e: Exception) {
                Log.e(TAG, "Error sending noise alert: ${e.message}")
            }
        }
    }

    override fun onDestroy() {
        // super.onDestroy moves the lifecycle to DESTROYED, which releases CameraX use cases bound
        // to this service as lifecycle owner.
        super.onDestroy()
        Log.i(TAG, "CameraForegroundService onDestroy")
        // Cancelling first stops the heartbeat and any alert uploads still in flight before the
        // components are shut down.
        serviceScope.cancel()
        cameraRecorder?.stop()
        audioAnalyzer?.stop()
        signalingClient?.destroy()
        webRTCManager?.destroy()
        // The isHeld check covers the case where the 24-hour timeout has already let the lock go.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
            Log.i(TAG, "Released PARTIAL_WAKE_LOCK")
        }
    }
}
