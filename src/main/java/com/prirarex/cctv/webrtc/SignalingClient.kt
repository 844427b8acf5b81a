/*
 * Keeps a WebSocket open to a signaling server and turns its JSON text frames into typed WebRTC
 * callbacks on a Listener, and turns outgoing offers, answers, candidates and commands back into
 * JSON. start() clears the closed flag and connects. On open it sends an auth message, starts a
 * JSON ping loop and reports onConnected; a close or failure cancels the ping loop and schedules a
 * reconnect 3 seconds later. The isClosed flag is read by the socket callbacks, the ping loop and
 * the reconnect coroutine, and destroy() sets it so that all of them stop.
 */
package com.prirarex.cctv.webrtc

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class SignalingClient(
    private val serverUrl: String,
    private val token: String,
    private val deviceId: String,
    private val role: String,
    private val listener: Listener
) {
    /**
     * Every callback is called from OkHttp's WebSocket listener thread, not the main thread. The
     * two alert callbacks have empty default bodies, so implementers may ignore them.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onAnswerReceived(fromDeviceId: String, sdp: SessionDescription)
        fun onOfferReceived(fromDeviceId: String, sdp: SessionDescription)
        fun onIceCandidateReceived(fromDeviceId: String, candidate: IceCandidate)
        fun onControlCommand(fromDeviceId: String, action: String, data: String?)
        fun onRequestOffer(fromDeviceId: String)
        fun onDeviceStatus(deviceId: String, isOnline: Boolean)
        fun onNoiseAlert(deviceId: String, cameraName: String, rmsLevel: Double, timestamp: String) {}
        fun onMotionAlert(deviceId: String, cameraName: String, timestamp: String) {}
    }

    /**
     * A read timeout of 0 keeps an idle socket from being dropped. The protocol-level pings every
     * 15 seconds detect a dead peer, and that ends in onFailure.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // No timeout for WS
        .pingInterval(15, TimeUnit.SECONDS) // Ping every 15 seconds
        .build()

    private val gson = Gson()
    private var webSocket: WebSocket? = null
    /**
     * Written only by start() and destroy(). Once it is true, connect, reconnect and the ping loop
     * do nothing.
     */
    private var isClosed = false
    private var pingJob: Job? = null
    /**
     * SupervisorJob keeps one failed ping or reconnect coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "SignalingClient"
    }

    fun start() {
        isClosed = false
        connect()
    }

    /**
     * Synchronized so that a reconnect coroutine and destroy() cannot interleave while webSocket
     * is being replaced.
     */
    @Synchronized
    private fun connect() {
        if (isClosed) return
        
        // Strip trailing slashes, and append /ws for the known signaling host
        val base = serverUrl.trimEnd('/')
        val cleanUrl = if (base.contains("signal.example") && !base.endsWith("/ws")) {
            "$base/ws"
        } else {
            base
        }
        // The same token, deviceId and role are sent again in the auth message once the socket
        // opens.
        val wsUrl = "$cleanUrl?token=$token&deviceId=$deviceId&role=$role"

        Log.d(TAG, "Connecting to signaling: $cleanUrl (deviceId=$deviceId, role=$role)")

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "Signaling connected!")
                
                // Authenticate with the signaling server
                val authJson = JsonObject().apply {
                    addProperty("type", "auth")
                    addProperty("token", token)
                    addProperty("deviceId", deviceId)
                    addProperty("role", role)
                }
                // The auth frame goes out before the ping loop starts, so it is the first
                // application message on each new connection.
                webSocket.send(authJson.toString())
                
                startPingLoop()
                listener.onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(text)
            }

            // Reports the disconnect but does not reconnect; that is left to onClosed, which
            // follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.w(TAG, "Signaling closing: $code / $reason")
                pingJob?.cancel()
                listener.onDisconnected()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.w(TAG, "Signaling closed: $code / $reason")
                pingJob?.cancel()
                listener.onDisconnected()
                // Closed and failed sockets both lead to reconnect, which returns at once after
                // destroy() because isClosed is then true.
                reconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "Signaling failure: ${t.message}")
                pingJob?.cancel()
                listener.onDisconnected()
                reconnect()
            }
        })
    }

    private fun startPingLoop() {
        // Cancels the loop from the previous connection so that reconnects do not pile up parallel
        // ping loops.
        pingJob?.cancel()
        pingJob = scope.launch {
            while (!isClosed) {
                // This JSON "ping" is sent in addition to OkHttp's own ping frames, so the server
                // also sees application traffic every 15 seconds.
                delay(15000)
                if (!isClosed && webSocket != null) {
                    val pingJson = JsonObject().apply {
                        addProperty("type", "ping")
                    }
                    send(pingJson.toString())
                }
            }
        }
    }

    /**
     * Retries with a fixed 3-second delay and no backoff. If the new connect fails, its onFailure
     * calls reconnect again, so retries go on until destroy().
     */
    private fun reconnect() {
        if (isClosed) return
        scope.launch {
            delay(3000) // 3 seconds delay
            if (!isClosed) {
                Log.d(TAG, "Attempting signaling reconnection...")
                connect()
            }
        }
    }

    private fun handleMessage(text: String) {
        try {
            val json = gson.fromJson(text, JsonObject::class.java)
            // A frame with no "type" is dropped silently. Unknown types match no branch and are
            // ignored.
            val type = json.get("type")?.asString ?: return

            when (type) {
                "offer" -> {
                    val fromDeviceId = json.get("fromDeviceId")?.asString ?: ""
                    val sdpObj = json.get("sdp")?.takeIf { it.isJsonObject }?.asJsonObject
                    // Accepts the SDP either nested, as {"sdp":{"description":"v=0..."}}, or as a
                    // plain string, {"sdp":"v=0..."}. A missing sdp field gives an empty
                    // description.
                    val sdpDescription = sdpObj?.get("description")?.asString ?: json.get("sdp")?.asString ?: ""
                    val sdp = SessionDescription(SessionDescription.Type.OFFER, sdpDescription)
                    listener.onOfferReceived(fromDeviceId, sdp)
                }
                "answer" -> {
                    val fromDeviceId = json.get("fromDeviceId")?.asString ?: ""
                    val sdpObj = json.get("sdp")?.takeIf { it.isJsonObject }?.asJsonObject
                    val sdpDescription = sdpObj?.get("description")?.asString ?: json.get("sdp")?.asString ?: ""
                    val sdp = SessionDescription(SessionDescription.Type.ANSWER, sdpDescription)
                    listener.onAnswerReceived(fromDeviceId, sdp)
                }
                "ice-candidate" -> {
                    val fromDeviceId = json.get("fromDeviceId")?.asString ?: ""
                    // A missing candidate object skips the callback. A non-object value makes
                    // getAsJsonObject throw, which is caught below.
                    val candidateObj = json.getAsJsonObject("candidate")
                    if (candidateObj != null) {
                        // Absent fields fall back to mid "0" and line index 0, the first media
                        // section.
                        val sdpMid = candidateObj.get("sdpMid")?.asString ?: "0"
                        val sdpMLineIndex = candidateObj.get("sdpMLineIndex")?.asInt ?: 0
                        val sdpCandidate = candidateObj.get("candidate")?.asString ?: ""
                        val ice = IceCandidate(sdpMid, sdpMLineIndex, sdpCandidate)
                        listener.onIceCandidateReceived(fromDeviceId, ice)
                    }
                }
                "control" -> {
                    val fromDeviceId = json.get("fromDeviceId")?.asString ?: ""
                    val action = json.get("action")?.asString ?: ""
                    // data is optional and reaches the listener as null when absent, matching
                    // sendControl, which leaves it out.
                    val data = json.get("data")?.asString
                    listener.onControlCommand(fromDeviceId, action, data)
                }
                "request-offer" -> {
                    val fromDeviceId = json.get("fromDeviceId")?.asString ?: ""
                    listener.onRequestOffer(fromDeviceId)
                }
                "device-status" -> {
                    // Status messages name their subject in "deviceId", not "fromDeviceId".
                    val statusDeviceId = json.get("deviceId")?.asString ?: ""
                    val isOnline = json.get("isOnline")?.asBoolean ?: false
                    listener.onDeviceStatus(statusDeviceId, isOnline)
                }
                "noise-alert" -> {
                    val alertDevId = json.get("deviceId")?.asString ?: ""
                    val cameraName = json.get("cameraName")?.asString ?: "Камера"
                    // With no rmsLevel the listener gets 75.0. With no cameraName it gets the
                    // fixed default name string.
                    val rmsLevel = json.get("rmsLevel")?.asDouble ?: 75.0
                    val ts = json.get("timestamp")?.asString ?: ""
                    listener.onNoiseAlert(alertDevId, cameraName, rmsLevel, ts)
                }
                "motion-alert" -> {
                    val alertDevId = json.get("deviceId")?.asString ?: ""
                    val cameraName = json.get("cameraName")?.asString ?: "Камера"
                    val ts = json.get("timestamp")?.asString ?: ""
                    listener.onMotionAlert(alertDevId, cameraName, ts)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing signaling message: ${e.message}", e)
        }
    }

    /**
     * Writes the SDP as a nested object with the canonical type, for example "offer", and
     * "description". handleMessage reads the same shape back.
     */
    fun sendOffer(targetDeviceId: String, sdp: SessionDescription) {
        val json = JsonObject().apply {
            addProperty("type", "offer")
            addProperty("targetDeviceId", targetDeviceId)
            val sdpObj = JsonObject().apply {
                addProperty("type", sdp.type.canonicalForm())
                addProperty("description", sdp.description)
            }
            add("sdp", sdpObj)
        }
        send(json.toString())
    }

    fun sendAnswer(targetDeviceId: String, sdp: SessionDescription) {
        val json = JsonObject().apply {
            addProperty("type", "answer")
            addProperty("targetDeviceId", targetDeviceId)
            val sdpObj = JsonObject().apply {
                addProperty("type", sdp.type.canonicalForm())
                addProperty("description", sdp.description)
            }
            add("sdp", sdpObj)
        }
        send(json.toString())
    }

    fun sendIceCandidate(targetDeviceId: String, candidate: IceCandidate) {
        val json = JsonObject().apply {
            addProperty("type", "ice-candidate")
            addProperty("targetDeviceId", targetDeviceId)
            val candidateObj = JsonObject().apply {
                addProperty("sdpMid", candidate.sdpMid)
                // The line index is written as a JSON number, which the receiving side reads with
                // asInt.
                addProperty("sdpMLineIndex", candidate.sdpMLineIndex)
                addProperty("candidate", candidate.sdp)
            }
            add("candidate", candidateObj)
        }
        send(json.toString())
    }

    fun sendControl(targetDeviceId: String, action: String, data: String? = null) {
        val json = JsonObject().apply {
            addProperty("type", "control")
            addProperty("targetDeviceId", targetDeviceId)
            addProperty("action", action)
            if (data != null) {
                addProperty("data", data)
            }
        }
        send(json.toString())
    }

    fun requestOffer(targetDeviceId: String) {
        val json = JsonObject().apply {
            addProperty("type", "request-offer")
            addProperty("targetDeviceId", targetDeviceId)
        }
        send(json.toString())
    }

    /**
     * Uses "deviceId" instead of "targetDeviceId", the same fields the "motion-alert" branch of
     * handleMessage reads. No cameraName is sent, so receivers of this client fall back to the
     * default name.
     */
    fun sendMotionAlert(deviceId: String, timestamp: String) {
        val json = JsonObject().apply {
            addProperty("type", "motion-alert")
            addProperty("deviceId", deviceId)
            addProperty("timestamp", timestamp)
        }
        send(json.toString())
    }

    /**
     * With no socket the message is dropped. OkHttp's boolean result, false when the socket is
     * closing or its queue is full, is ignored.
     */
    private fun send(message: String) {
        webSocket?.send(message)
    }

    @Synchronized
    fun destroy() {
        isClosed = true
        scope.cancel()
        webSocket?.close(1000, "Client closed")
        webSocket = null
    }
}
