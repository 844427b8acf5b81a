// Stand-in for the app's backend, which is not part of this project: the REST API of
// api/ApiService.kt and the signaling WebSocket of webrtc/SignalingClient.kt, served together on
// one port of 127.0.0.1 by okhttp's MockWebServer. State (accounts, devices, connections,
// recordings, alerts) lives in memory. Alone: see the README; tests start it in-process.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class BackendStandIn : Dispatcher() {
    private class Account(val id: String, val password: String)
    private class Connection(val accountId: String, val deviceId: String, val role: String, val socket: WebSocket)
    private class StoredRecording(val accountId: String, val json: JsonObject, val bytes: ByteArray)

    private val server = MockWebServer()
    private val gson = Gson()
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val devices = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val connections = HashMap<String, Connection>()
    private val recordings = ArrayList<StoredRecording>()

    /** What reached the server: motion and noise alerts as posted, and each relayed signaling message as "type from->to". */
    val motionAlerts = CopyOnWriteArrayList<JsonObject>()
    val noiseAlerts = CopyOnWriteArrayList<JsonObject>()
    val relayed = CopyOnWriteArrayList<String>()

    val apiUrl: String get() = "http://127.0.0.1:${server.port}/"
    val signalingUrl: String get() = "ws://127.0.0.1:${server.port}/ws"

    fun start(port: Int = 0) {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun stop() = server.shutdown()

    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun error(code: Int, message: String) = json(code, mapOf("success" to false, "message" to message))

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "Bad request")
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: url.queryParameter("token")
        val accountId = tokens[token]
        if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            val deviceId = url.queryParameter("deviceId")
            if (accountId == null || deviceId == null) return error(401, "Invalid token")
            return MockResponse().withWebSocketUpgrade(SignalingSession(accountId, deviceId, url.queryParameter("role") ?: ""))
        }
        val route = request.method + " " + url.encodedPath.trim('/')
        if (route == "POST register" || route == "POST login") return authenticate(route == "POST register", request)
        if (accountId == null) return error(401, "Invalid or missing token")
        val accountDevices = devices.getOrPut(accountId) { LinkedHashMap() }
        return when {
            route == "POST devices" -> {
                val device = JsonParser.parseString(request.body.readUtf8()).asJsonObject
                val id = device.get("id").asString
                val stored = accountDevices.getOrPut(id) { JsonObject() }
                stored.addProperty("id", id)
                stored.addProperty("name", device.get("name").asString)
                stored.addProperty("role", device.get("role").asString)
                stored.addProperty("lastSeen", now())
                json(200, mapOf("device" to withOnline(accountId, stored)))
            }
            route == "GET devices" -> json(200, mapOf("devices" to accountDevices.values.map { withOnline(accountId, it) }))
            route == "POST alert/motion" -> {
                motionAlerts += JsonParser.parseString(request.body.readUtf8()).asJsonObject
                json(200, mapOf("success" to true, "message" to "Motion alert stored"))
            }
            route == "POST alert/noise" -> {
                val alert = JsonParser.parseString(request.body.readUtf8()).asJsonObject
                noiseAlerts += alert
                val deviceId = alert.get("deviceId").asString
                val message = JsonObject().apply {
                    addProperty("type", "noise-alert")
                    addProperty("deviceId", deviceId)
                    addProperty("cameraName", accountDevices[deviceId]?.get("name")?.asString ?: deviceId)
                    add("rmsLevel", alert.get("rmsLevel"))
                    add("timestamp", alert.get("timestamp"))
                }
                sendToMonitors(accountId, message)
                json(200, mapOf("success" to true, "message" to "Noise alert sent"))
            }
            route == "POST upload-segment" -> upload(accountId, request)
            route == "GET timeline" -> {
                val deviceId = url.queryParameter("deviceId")
                val date = url.queryParameter("date")
                val list = recordings.filter { it.accountId == accountId }.map { it.json }.filter { rec ->
                    rec.get("deviceId").asString == deviceId && (date == null || rec.get("startTime").asString.startsWith(date))
                }
                json(200, mapOf("recordings" to list.sortedBy { it.get("startTime").asString }))
            }
            route.startsWith("GET recordings/") && route.endsWith("/stream") -> {
                val id = route.removePrefix("GET recordings/").removeSuffix("/stream")
                val stored = recordings.find { it.json.get("id").asString == id && it.accountId == accountId }
                    ?: return error(404, "No such recording")
                MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(stored.bytes))
            }
            else -> error(404, "No route $route")
        }
    }

    private fun authenticate(register: Boolean, request: RecordedRequest): MockResponse {
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        val email = body.get("email")?.asString ?: ""
        val password = body.get("password")?.asString ?: ""
        if (email.isBlank() || password.isBlank()) return error(400, "Email and password are required")
        val account = if (register) {
            if (accounts.containsKey(email)) return error(409, "Email already registered")
            Account(UUID.randomUUID().toString(), password).also { accounts[email] = it }
        } else {
            accounts[email]?.takeIf { it.password == password } ?: return error(401, "Wrong email or password")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account.id
        return json(200, mapOf(
            "message" to if (register) "Registered" else "Logged in",
            "user" to mapOf("id" to account.id, "email" to email),
            "token" to token
        ))
    }

    private fun upload(accountId: String, request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return error(400, "Multipart body expected")
        val fields = HashMap<String, String>()
        var video: ByteArray? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                if (name == "video") video = part.body.readByteArray() else if (name != null) fields[name] = part.body.readUtf8()
            }
        }
        val bytes = video ?: return error(400, "No video part")
        val id = UUID.randomUUID().toString()
        val recording = JsonObject().apply {
            addProperty("id", id)
            addProperty("deviceId", fields["deviceId"])
            addProperty("startTime", fields["startTime"])
            addProperty("endTime", fields["endTime"])
            addProperty("sizeBytes", bytes.size.toLong())
            addProperty("streamUrl", "recordings/$id/stream")
        }
        recordings += StoredRecording(accountId, recording, bytes)
        return json(200, mapOf("message" to "Segment stored", "recording" to recording))
    }

    private fun withOnline(accountId: String, device: JsonObject) = device.deepCopy().apply {
        addProperty("isOnline", connections[get("id").asString]?.accountId == accountId)
    }

    private fun sendToMonitors(accountId: String, message: JsonObject) {
        connections.values.filter { it.accountId == accountId && it.role == "MONITOR" }.forEach { it.socket.send(message.toString()) }
    }

    private inner class SignalingSession(val accountId: String, val deviceId: String, val role: String) : WebSocketListener() {
        private fun status(online: Boolean) {
            devices[accountId]?.get(deviceId)?.addProperty("lastSeen", now())
            if (role != "CAMERA") return
            sendToMonitors(accountId, JsonObject().apply {
                addProperty("type", "device-status")
                addProperty("deviceId", deviceId)
                addProperty("isOnline", online)
            })
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@BackendStandIn) {
            connections[deviceId] = Connection(accountId, deviceId, role, webSocket)
            status(true)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@BackendStandIn) {
            val message = JsonParser.parseString(text).asJsonObject
            when (val type = message.get("type")?.asString) {
                "offer", "answer", "ice-candidate", "control", "request-offer" -> {
                    val target = message.get("targetDeviceId")?.asString
                    val connection = connections[target]?.takeIf { it.accountId == accountId } ?: return
                    message.addProperty("fromDeviceId", deviceId)
                    relayed += "$type $deviceId->$target"
                    connection.socket.send(message.toString())
                }
                "motion-alert" -> if (role == "CAMERA") {
                    message.addProperty("cameraName", devices[accountId]?.get(deviceId)?.get("name")?.asString ?: deviceId)
                    sendToMonitors(accountId, message)
                }
            }
        }

        private fun closed(webSocket: WebSocket) = synchronized(this@BackendStandIn) {
            if (connections[deviceId]?.socket !== webSocket) return
            connections.remove(deviceId)
            status(false)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)
    }
}

/** Starts the stand-in alone on 127.0.0.1, on the port of -Dbackend.port (default 4000). */
fun main() {
    val backend = BackendStandIn()
    backend.start(System.getProperty("backend.port", "4000").toInt())
    println("Backend stand-in: API ${backend.apiUrl}  signaling ${backend.signalingUrl}")
    Thread.currentThread().join()
}
