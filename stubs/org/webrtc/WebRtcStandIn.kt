// Stand-in for the native parts of org.webrtc (io.getstream:stream-webrtc-android), whose engine
// loads only on Android. Compiled into test-classes, these classes replace the AAR's under
// Robolectric (tests and the README's start) with the same names and signatures. No media flows:
// the peer connection writes an SDP that lists its tracks, answers from the offer it got, gathers
// one loopback host candidate per m-section after setLocalDescription and reports the remote
// VideoTrack once a remote description sends video. Callbacks run on a signaling thread, as in
// the real library. The AAR's plain Java classes (SessionDescription, IceCandidate, ...) stay.
package org.webrtc

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.View
import java.util.concurrent.Executors

open class PeerConnectionFactory internal constructor() {
    class InitializationOptions internal constructor(val context: Context) {
        class Builder internal constructor(private val context: Context) {
            fun setEnableInternalTracer(enable: Boolean): Builder = this
            fun createInitializationOptions(): InitializationOptions = InitializationOptions(context)
        }
        companion object {
            @JvmStatic fun builder(context: Context): Builder = Builder(context)
        }
    }

    class Builder internal constructor() {
        /**
         * Both the encoder and decoder factories passed to this builder are dropped, whereas the
         * real builder hands them to the native engine.
         */
        fun setVideoEncoderFactory(factory: VideoEncoderFactory): Builder = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    /**
     * The configuration is ignored and a connection is always returned, whereas the real factory
     * applies the ICE servers and SDP semantics and returns null when native creation fails.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id)
    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)
    fun dispose() {}

    companion object {
        private var initialized = false
        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder(): Builder = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    /**
     * Only two callbacks exist here, so no signaling, ICE connection or ICE gathering state change
     * is ever reported, unlike the real Observer.
     */
    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
    }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    class RTCConfiguration(val iceServers: List<*>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    private class Section(val kind: String, val direction: String)

    private val signalingThread = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
    private val tracks = mutableListOf<MediaStreamTrack>()
    private var remoteDescription: SessionDescription? = null
    private var closed = false

    private fun post(task: () -> Unit) { if (!closed) signalingThread.execute(task) }

    private fun direction(send: Boolean, receive: Boolean) =
        if (send && receive) "sendrecv" else if (send) "sendonly" else if (receive) "recvonly" else "inactive"

    private fun sections(sdp: SessionDescription) = sdp.description.split("\r\nm=").drop(1).map { block ->
        Section(block.substringBefore(' '), Regex("a=(sendrecv|sendonly|recvonly|inactive)").find(block)?.groupValues?.get(1) ?: "sendrecv")
    }

    private fun write(type: SessionDescription.Type, sections: List<Section>): SessionDescription {
        val text = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0")
        sections.forEachIndexed { mid, section ->
            text.append("\r\nm=${section.kind} 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:$mid\r\na=${section.direction}")
            if (section.direction.startsWith("send")) tracks.filter { it.kind() == section.kind }.forEach { text.append("\r\na=msid:camera ${it.id()}") }
        }
        return SessionDescription(type, text.append("\r\n").toString())
    }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        tracks += track
        return RtpSender(track)
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        val wanted = constraints.mandatory.filter { it.value == "true" }.map { it.key.removePrefix("OfferToReceive").lowercase() }
        val kinds = (tracks.map { it.kind() } + wanted).distinct()
        sdpObserver.onCreateSuccess(write(SessionDescription.Type.OFFER, kinds.map { kind ->
            Section(kind, direction(tracks.any { it.kind() == kind }, kind in wanted))
        }))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        val offer = remoteDescription ?: return@post sdpObserver.onCreateFailure("No remote offer set")
        sdpObserver.onCreateSuccess(write(SessionDescription.Type.ANSWER, sections(offer).map { section ->
            val send = tracks.any { it.kind() == section.kind } && section.direction in listOf("sendrecv", "recvonly")
            Section(section.kind, direction(send, section.direction in listOf("sendrecv", "sendonly")))
        }))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        sdpObserver.onSetSuccess()
        sections(sdp).forEachIndexed { mid, _ ->
            observer.onIceCandidate(IceCandidate("$mid", mid, "candidate:1 1 udp 2122260223 127.0.0.1 ${50000 + mid} typ host"))
        }
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        remoteDescription = sdp
        sdpObserver.onSetSuccess()
        sections(sdp).forEachIndexed { mid, section ->
            if (section.kind == "video" && section.direction.startsWith("send")) {
                observer.onAddTrack(RtpReceiver(VideoTrack("remote_video_$mid")), emptyArray())
            }
        }
    }

    /**
     * The candidate is discarded and true is returned until close, whereas the real call passes it
     * to the native ICE agent and returns false when it is rejected.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = !closed

    fun close() {
        closed = true
        signalingThread.shutdown()
    }

    fun dispose() = close()
}

class RtpSender internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

open class MediaStreamTrack internal constructor(private val trackId: String, private val trackKind: String) {
    private var enabled = true
    fun id(): String = trackId
    fun kind(): String = trackKind
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    open fun dispose() {}
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableListOf<VideoSink>()
    /**
     * Added sinks never receive a frame, whereas a real track feeds them every captured or decoded
     * frame.
     */
    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    /** Frames handed in are dropped: nothing encodes them here. */
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
        override fun onFrameCaptured(frame: VideoFrame) {}
    }
    fun dispose() {}
}

class DefaultVideoEncoderFactory(sharedContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) :
    VideoEncoderFactory {
    /**
     * No encoder and no supported codecs are offered, whereas the real factory lists software and
     * hardware codecs such as VP8.
     */
    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? = null
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = emptyArray()
}

class DefaultVideoDecoderFactory(sharedContext: EglBase.Context?) : VideoDecoderFactory {
    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? = null
}

interface EglBase {
    interface Context {
        fun getNativeEglContext(): Long
    }

    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {
                override fun getNativeEglContext(): Long = 0L
            }
            override fun release() {}
        }
    }
}

class SurfaceTextureHelper private constructor() {
    /** Created when CameraX first asks for it. */
    val surfaceTexture: SurfaceTexture by lazy { SurfaceTexture(0) }
    private var listener: VideoSink? = null

    fun startListening(listener: VideoSink) { this.listener = listener }
    fun stopListening() { listener = null }
    fun dispose() { stopListening() }

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

/** A plain View: nothing is drawn, since no frames arrive. */
class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun release() {}
    override fun onFrame(frame: VideoFrame) {}
}
