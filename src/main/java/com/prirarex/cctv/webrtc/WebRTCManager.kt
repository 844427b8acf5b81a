/*
 * Wraps one WebRTC peer connection for either end of a live view, with a single EGL context shared
 * by the codec factories, the CameraX texture helper and any renderer. On the camera end
 * initCameraXMediaTracks must run before createPeerConnection(true), because tracks are only added
 * if they already exist. The viewer calls createPeerConnection(false) and gets video through
 * onRemoteTrack. Offers, answers, remote descriptions and candidates all go through the current
 * peerConnection and do nothing when there is none. destroy releases the factory and EGL context,
 * which are made once per manager, so the manager cannot be used again afterwards.
 */
package com.prirarex.cctv.webrtc

import android.content.Context
import android.util.Log
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One peer connection at a time. The camera end sends its CameraX-fed tracks, the viewer end
 * receives the camera's video; local ICE candidates go to onIceCandidate.
 */
class WebRTCManager(
    private val context: Context,
    private val onIceCandidate: (IceCandidate) -> Unit,
    private val onRemoteTrack: ((VideoTrack) -> Unit)? = null
) {
    companion object {
        private const val TAG = "WebRTCManager"
    }

    /**
     * Created with the manager and released in destroy. The encoder and decoder factories, the
     * texture helper and initializeSurface all use its context.
     */
    private val eglBase: EglBase = EglBase.create()
    private val factory: PeerConnectionFactory = PeerConnectionFactory.builder()
        .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
        .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
        .createPeerConnectionFactory()

    /**
     * createPeerConnection closes the old connection and replaces it on each call. It is null
     * before the first call and after destroy.
     */
    private var peerConnection: PeerConnection? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var renderer: SurfaceViewRenderer? = null

    /**
     * A base observer whose success callbacks do nothing. A failed create logs and calls
     * onFailure, while a failed set only logs. Subclasses override the success they wait for.
     */
    private open class SdpCallbacks(private val onFailure: () -> Unit = {}) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) { Log.e(TAG, "SDP create failed: $error"); onFailure() }
        override fun onSetFailure(error: String?) { Log.e(TAG, "SDP set failed: $error") }
    }

    /** Video track fed by the returned helper's texture (CameraX draws its preview there), and an audio track. */
    fun initCameraXMediaTracks(): SurfaceTextureHelper {
        val helper = SurfaceTextureHelper.create("CameraXCaptureThread", eglBase.eglBaseContext)
        val source = factory.createVideoSource(false)
        // No VideoCapturer drives this source, so it is marked started by hand before frames
        // arrive. Each frame drawn into the helper's texture is then handed to the source's
        // observer.
        source.capturerObserver.onCapturerStarted(true)
        helper.startListening { frame -> source.capturerObserver.onFrameCaptured(frame) }
        videoSource = source
        // Kept in fields so that a later createPeerConnection(true) can add them under the stream
        // id camera.
        videoTrack = factory.createVideoTrack("camera_video", source)
        audioTrack = factory.createAudioTrack("camera_audio", factory.createAudioSource(MediaConstraints()))
        surfaceTextureHelper = helper
        return helper
    }

    fun createPeerConnection(isCamera: Boolean) {
        // Closing first keeps at most one connection alive. The configuration lists no ICE servers
        // and uses Unified Plan.
        peerConnection?.close()
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        peerConnection = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) = this@WebRTCManager.onIceCandidate(candidate)
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                (receiver.track() as? VideoTrack)?.let { onRemoteTrack?.invoke(it) }
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                Log.i(TAG, "ICE connection: $state")
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(channel: org.webrtc.DataChannel) {}
            override fun onRenegotiationNeeded() {}
        })
        // A track that is still null, for example when initCameraXMediaTracks has not run, is
        // skipped without error.
        if (isCamera) {
            videoTrack?.let { peerConnection?.addTrack(it, listOf("camera")) }
            audioTrack?.let { peerConnection?.addTrack(it, listOf("camera")) }
        }
    }

    /** The viewer asks to receive audio and video; a failed offer calls onFailure. */
    fun createOffer(onFailure: () -> Unit = {}, callback: (SessionDescription) -> Unit) {
        // The mandatory receive constraints make the offer carry audio and video sections even
        // though the viewer adds no tracks of its own.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        createLocal(onFailure, callback) { pc, observer -> pc.createOffer(observer, constraints) }
    }

    fun createAnswer(callback: (SessionDescription) -> Unit) {
        // An answer passes a no-op failure callback. A missing connection is therefore ignored,
        // and a failed create is only logged.
        createLocal({}, callback) { pc, observer -> pc.createAnswer(observer, MediaConstraints()) }
    }

    private fun createLocal(
        onFailure: () -> Unit,
        callback: (SessionDescription) -> Unit,
        create: (PeerConnection, SdpObserver) -> Unit
    ) {
        // With no connection, onFailure runs at once on the caller's thread and nothing is
        // created.
        val pc = peerConnection ?: return onFailure()
        create(pc, object : SdpCallbacks(onFailure) {
            // callback gets the description right after setLocalDescription is requested, without
            // waiting for it to finish. A failed set is only logged.
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(SdpCallbacks(), sdp)
                callback(sdp)
            }
        })
    }

    /**
     * onSet runs only when the library reports success. With no connection the call does nothing
     * and onSet never runs.
     */
    fun setRemoteDescription(sdp: SessionDescription, onSet: () -> Unit = {}) {
        peerConnection?.setRemoteDescription(object : SdpCallbacks() {
            override fun onSetSuccess() = onSet()
        }, sdp)
    }

    fun addIceCandidate(candidate: IceCandidate) {
        peerConnection?.addIceCandidate(candidate)
    }

    fun initializeSurface(renderer: SurfaceViewRenderer) {
        renderer.init(eglBase.eglBaseContext, null)
        this.renderer = renderer
    }

    /**
     * The connection closes first, then the renderer and capture objects are released. The factory
     * and EGL context go last because they were made first and the others depend on them.
     */
    fun destroy() {
        peerConnection?.close()
        peerConnection = null
        renderer?.release()
        surfaceTextureHelper?.dispose()
        videoSource?.dispose()
        factory.dispose()
        eglBase.release()
    }
}
