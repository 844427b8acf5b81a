/*
 * Shows a camera's live WebRTC stream on a monitor device. A DisposableEffect builds a
 * WebRTCManager and a SignalingClient whose callbacks call each other, starts signaling, and tears
 * both down when the screen leaves composition. Once signaling connects, the manager makes a peer
 * connection and an offer, which the client sends to targetCameraId. The answer and ICE candidates
 * that come back go into the manager. The remote track and the SurfaceViewRenderer can appear in
 * either order, so whichever arrives second attaches the track to the view, while Compose state
 * drives the status text and the torch toggle.
 */
package com.prirarex.cctv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cached
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.prirarex.cctv.CCTVApplication
import com.prirarex.cctv.webrtc.SignalingClient
import com.prirarex.cctv.webrtc.WebRTCManager
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Live view. Connects to the signaling server as a monitor and shows the camera's
 * stream over WebRTC, with camera, torch and audio controls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveViewScreen(targetCameraId: String, cameraName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Starts false whatever the camera's torch is actually doing, so the first tap always sends
    // torch_on.
    var isTorchOn by remember { mutableStateOf(false) }
    var isAudioMuted by remember { mutableStateOf(false) }
    // Status text shown over the video; the callbacks move it through "Offer sent..." and on to
    // "Connected" or a failure message.
    var connectionState by remember { mutableStateOf("Connecting to signaling...") }

    // Set by the AndroidView factory; onRemoteTrack reads it to attach a track straight away when
    // the view already exists.
    var surfaceViewRenderer by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    // Set by onRemoteTrack; the factory reads it to attach a track that arrived before the view,
    // and onDispose reads it to detach.
    var remoteVideoTrack by remember { mutableStateOf<VideoTrack?>(null) }
    // Held in state so the video view's factory, outside the effect, can reach the manager; the
    // factory skips initializeSurface while it is null.
    var webRTCManager by remember { mutableStateOf<WebRTCManager?>(null) }
    // Read by the control buttons, which send nothing while it is null.
    var signalingClient by remember { mutableStateOf<SignalingClient?>(null) }

    // Keyed on Unit, so the setup runs once per entry into composition and onDispose runs once
    // when the screen leaves.
    DisposableEffect(Unit) {
        val app = CCTVApplication.instance
        val authToken = app.getAuthToken() ?: ""
        val deviceId = app.getCctvDeviceId()
        val signalingUrl = app.getSignalingUrl()

        // Wire callbacks lazily — they reference each other through local vals.
        lateinit var client: SignalingClient

        // Candidates only appear after onConnected creates the peer connection, and by then client
        // has been assigned, so the lateinit read is safe at call time.
        val manager = WebRTCManager(
            context = context,
            onIceCandidate = { candidate ->
                client.sendIceCandidate(targetCameraId, candidate)
            },
            onRemoteTrack = { track ->
                remoteVideoTrack = track
                surfaceViewRenderer?.let { sv -> track.addSink(sv) }
                connectionState = "Connected"
            }
        )
        // Published after construction so the factory's initializeSurface call can find it.
        webRTCManager = manager

        // Listener methods use manager and client as locals, not the state copies, so they do not
        // depend on recomposition.
        client = SignalingClient(
            serverUrl = signalingUrl,
            token = authToken,
            deviceId = deviceId,
            role = "MONITOR",
            listener = object : SignalingClient.Listener {
                override fun onConnected() {
                    connectionState = "Signaling connected. Staring WebRTC..."
                    // The offer is created only after signaling connects, so there is a channel to
                    // send it on. A failed offer leaves the session stalled and shows the failure
                    // text.
                    manager.createPeerConnection(isCamera = false)
                    manager.createOffer(onFailure = { connectionState = "Failed to create offer" }) { sdp ->
                        client.sendOffer(targetCameraId, sdp)
                        // "Connected" is set only later, when onRemoteTrack delivers the camera's
                        // video track.
                        connectionState = "Offer sent..."
                    }
                }

                override fun onDisconnected() {}

                override fun onAnswerReceived(fromDeviceId: String, sdp: SessionDescription) {
                    // Applies the camera's answer as the remote description, completing the
                    // offer/answer exchange started in onConnected.
                    manager.setRemoteDescription(sdp)
                }

                override fun onIceCandidateReceived(fromDeviceId: String, candidate: IceCandidate) {
                    // Each remote candidate is handed straight to the manager's peer connection.
                    manager.addIceCandidate(candidate)
                }

                // As the offering side, this end ignores incoming offers and camera-side messages.
                override fun onOfferReceived(fromDeviceId: String, sdp: SessionDescription) {}
                override fun onControlCommand(fromDeviceId: String, action: String, data: String?) {}
                override fun onRequestOffer(fromDeviceId: String) {}
                override fun onDeviceStatus(deviceId: String, isOnline: Boolean) {}
            }
        )
        // Stored so the camera and torch buttons can send control messages.
        signalingClient = client
        // Started only after the manager and listener exist, so onConnected finds both ready.
        client.start()

        // Signaling is cut first, so no further answers or candidates reach the manager after
        // destroy(). A failing removeSink is ignored so teardown still finishes.
        onDispose {
            client.destroy()
            manager.destroy()
            // Reads the state values current at dispose time, so a track that arrived after setup
            // is still detached from the view.
            remoteVideoTrack?.let { track ->
                surfaceViewRenderer?.let { sv ->
                    try { track.removeSink(sv) } catch (_: Exception) {}
                }
            }
        }
    }

    // Black top bar with the camera name and a back button that calls onBack.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(cameraName, color = Color.White) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding).background(Color.Black)) {
            // The factory runs when the view is created, not on every recomposition.
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        // The surface is initialised before any track is added as a sink.
                        webRTCManager?.initializeSurface(this)
                        surfaceViewRenderer = this
                        // Handles a track that arrived before this view existed; otherwise
                        // onRemoteTrack attaches it.
                        remoteVideoTrack?.let { track ->
                            track.addSink(this)
                        }
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // Semi-transparent overlay at the top that shows connectionState over the video.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(16.dp)
                    .background(Color(0x88000000), shape = MaterialTheme.shapes.small)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(text = connectionState, color = Color.White, style = MaterialTheme.typography.bodySmall)
            }

            // Bottom control bar over the video with the camera-switch, torch and microphone
            // buttons.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(24.dp)
                    .background(Color(0xAA1E1E1E), shape = MaterialTheme.shapes.extraLarge)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Camera commands go over signaling as control messages to targetCameraId rather
                // than over the media connection.
                IconButton(onClick = {
                    signalingClient?.sendControl(targetCameraId, "switch_camera")
                }) { Icon(Icons.Default.Cached, null, tint = Color.White) }

                // The local flag flips before the command is sent, so the command matches the new
                // icon. The flag is never confirmed by the camera.
                IconButton(onClick = {
                    isTorchOn = !isTorchOn
                    signalingClient?.sendControl(targetCameraId, if (isTorchOn) "torch_on" else "torch_off")
                }) {
                    // Both icon and tint follow isTorchOn, e.g. FlashOn in yellow after the first
                    // tap.
                    Icon(
                        if (isTorchOn) Icons.Default.FlashOn else Icons.Default.FlashOff,
                        null,
                        tint = if (isTorchOn) Color.Yellow else Color.White
                    )
                }

                IconButton(onClick = {
                    isAudioMuted = !isAudioMuted
                }) { Icon(if (isAudioMuted) Icons.Default.MicOff else Icons.Default.Mic, null, tint = Color.White) }
            }
        }
    }
}
