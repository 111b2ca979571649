/*
 * STAND-IN SERVER (stubs/) — not part of the app. Compiled for the tests and the start only.
 *
 * A small working replacement of the player's server on okhttp's MockWebServer, on 127.0.0.1:
 * the `.php` endpoints under `apiv2/` of sync/api/PlayTVApi.kt, `screenshot.php`, the files the
 * manifests name (`/files/NAME`, with Range) and the WebSocket at `/ws?station_id=…`.
 * It answers from the state a test builds (stations, their playlist items, the files' bytes)
 * and records what the app sends. On start it sets `selronix.server` (ServerConfig.PROPERTY)
 * to its own address, so every address the app calls comes here.
 */
package com.selronix.player.stubs

import com.selronix.player.sync.api.ServerConfig
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer private constructor() {

    companion object {
        /** One server per JVM (per Robolectric sandbox), started on first use. */
        val shared: StubServer by lazy { StubServer() }
    }

    class Station(
        val activationCode: String,
        val token: String,
        val stationId: String,
        @Volatile var enabled: Boolean,
        @Volatile var format: String,
        @Volatile var autoStart: Boolean,
    ) {
        @Volatile var city: String? = null
        @Volatile var state: String? = null
        @Volatile var paid = false
        internal val items = mutableListOf<Map<String, Any?>>()
        internal var version = 1
        /** What manifest.php answers as `manifest_version`; changes with every item change. */
        val manifestVersion: String get() = "$stationId-v$version"
    }

    private class Update(val versionCode: Int, val versionName: String, val apk: ByteArray, val sha256: String)

    private val server = MockWebServer()
    private val stations = ConcurrentHashMap<String, Station>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    @Volatile private var update: Update? = null

    /** Path (`/apiv2/validate.php`) or file name (`validate.php`) → HTTP code to answer instead. */
    var failPaths: MutableMap<String, Int> = ConcurrentHashMap()
    /** Bytes per second for file bodies (0: full speed), so a download stays in progress a while. */
    @Volatile var fileBytesPerSecond = 0L
    /** When true every request is answered by closing the connection; open WebSockets drop. */
    @Volatile var offline = false
        set(value) {
            field = value
            if (value) dropSockets("offline")
        }

    private val allRecords = mutableListOf<MutableList<JSONObject>>()
    private fun record() = CopyOnWriteArrayList<JSONObject>().also { allRecords += it }

    // What the app sent, as parsed JSON bodies (only requests the server accepted)
    val logins = record()
    val manifests = record()
    val accessRequests = record()
    val pings = record()
    val downloadStatus = record()
    val views = record()
    val logs = record()
    val errors = record()
    val health = record()
    val deviceInfo = record()
    /** Form fields of each upload, plus `image_size` (bytes) and `token` (from the Bearer header). */
    val screenshots = record()
    /** Each `command_response` received over the WebSocket. */
    val commandReplies = record()
    /** Every other WebSocket message from the app (its pings, …). */
    val wsMessages = record()

    private val recordOf = mapOf(
        "login.php" to logins, "manifest.php" to manifests, "access.php" to accessRequests,
        "ping.php" to pings, "download_status.php" to downloadStatus, "sync_views.php" to views,
        "app_logs.php" to logs, "report_error.php" to errors, "health_check.php" to health,
        "device_info.php" to deviceInfo,
    )

    val url: String
    /** Station ids with an open WebSocket. */
    val wsConnections: Set<String> get() = sockets.keys

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}"
        System.setProperty(ServerConfig.PROPERTY, url)
    }

    /** Forgets stations, items, files, the offered update, records and knobs; closes sockets. */
    @Synchronized
    fun reset() {
        stations.clear()
        files.clear()
        update = null
        failPaths.clear()
        fileBytesPerSecond = 0
        offline = false
        dropSockets("reset")
        allRecords.forEach { it.clear() }
    }

    private fun dropSockets(reason: String) {
        sockets.values.forEach { it.close(1001, reason) }
        sockets.clear()
    }

    // ---------------------------------------------------------------- state a test builds

    @Synchronized
    fun addStation(
        activationCode: String, token: String, stationId: String,
        enabled: Boolean = true, format: String = "H", autoStart: Boolean = true,
    ): Station = Station(activationCode, token, stationId, enabled, format, autoStart).also { stations[stationId] = it }

    fun markPaid(stationId: String) {
        station(stationId).paid = true
    }

    fun station(stationId: String): Station = stations[stationId] ?: error("no station $stationId")

    /** Serves [bytes] at the returned absolute URL. */
    fun addFile(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return "$url/files/$name"
    }

    @Synchronized
    fun addItem(stationId: String, item: Map<String, Any?>) {
        station(stationId).run { items.removeAll { it["id"] == item["id"] }; items += item; version++ }
    }

    @Synchronized
    fun removeItem(stationId: String, id: Any) {
        station(stationId).run { if (items.removeAll { it["id"].toString() == id.toString() }) version++ }
    }

    @Synchronized
    fun clearItems(stationId: String) {
        station(stationId).run { items.clear(); version++ }
    }

    fun offerUpdate(versionCode: Int, versionName: String, apk: ByteArray, sha256: String? = null) {
        val real = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        update = Update(versionCode, versionName, apk, sha256 ?: real)
    }

    // ---------------------------------------------------------------- WebSocket pushes

    /** Sends [message] to the station's open WebSocket; false when it has none. */
    fun push(stationId: String, message: JSONObject): Boolean = sockets[stationId]?.send(message.toString()) ?: false

    /** Pushes a `command` in the shape WebSocketManager reads (command_id and action inside data). */
    fun sendCommand(
        stationId: String, action: String, params: JSONObject = JSONObject(),
        commandId: String = UUID.randomUUID().toString(),
    ): String {
        val data = JSONObject().put("command_id", commandId).put("action", action).put("params", params)
        check(push(stationId, JSONObject().put("type", "command").put("data", data))) { "station $stationId is not connected" }
        return commandId
    }

    // ---------------------------------------------------------------- waiting

    /** Polls [predicate] every 20 ms; AssertionError after [timeoutMs]. */
    fun await(timeoutMs: Long = 5000, predicate: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!predicate()) {
            if (System.currentTimeMillis() > end) throw AssertionError("stand-in: condition not met in ${timeoutMs}ms")
            Thread.sleep(20)
        }
    }

    /** Waits until [list] holds [count] records and returns the [count]-th. */
    fun awaitRecord(list: List<JSONObject>, count: Int = 1, timeoutMs: Long = 5000): JSONObject {
        await(timeoutMs) { list.size >= count }
        return list[count - 1]
    }

    // ---------------------------------------------------------------- answers

    private fun json(body: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun message(code: Int, text: String) = json(JSONObject().put("message", text), code)

    private fun answer(request: RecordedRequest): MockResponse {
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val path = request.requestUrl?.encodedPath ?: "/"
        val name = path.substringAfterLast('/')
        (failPaths[path] ?: failPaths[name])?.let { return message(it, "HTTP $it") }
        return when {
            path == "/ws" -> webSocket(request.requestUrl?.queryParameter("station_id") ?: "")
            path.startsWith("/files/") -> file(request, name)
            name == "update_apk.php" -> updateApk()
            name == "screenshot.php" -> screenshot(request)
            name.endsWith(".php") -> api(name, JSONObject(request.body.readUtf8().ifEmpty { "{}" }))
            else -> message(404, "not found")
        }
    }

    @Synchronized
    private fun api(name: String, body: JSONObject): MockResponse {
        val now = System.currentTimeMillis()
        if (name == "login.php") {
            val s = stations.values.find { it.activationCode == body.optString("activation_code") }
                ?: return json(JSONObject().put("token", JSONObject.NULL).put("message", "Código de ativação inválido"))
            logins += body
            return json(JSONObject().put("token", s.token).put("station_id", s.stationId).put("city", s.city).put("state", s.state))
        }
        if (name == "report_error.php") {  // carries no identity
            errors += body
            return json(JSONObject().put("error", false).put("logged", true))
        }
        val s = stations.values.find { it.token == body.optString("token") } ?: return message(401, "Token inválido")
        recordOf[name]?.add(body)
        val place = JSONObject().put("city", s.city).put("state", s.state)
        val reply = when (name) {
            "manifest.php" -> {
                val changed = body.optString("last_manifest") != s.manifestVersion
                JSONObject().put("manifest_version", s.manifestVersion).put("has_changes", changed)
                    .put("server_time_ms", now)
                    .apply { if (changed) put("medias", JSONArray(s.items.sortedBy { (it["position"] as? Number)?.toInt() ?: 0 }.map { JSONObject(it) })) }
            }
            "access.php" -> JSONObject().put("station_id", s.stationId)
                .put("station_enabled", s.enabled).put("payment_status", s.paid)
                .put("message", if (!s.enabled) "Estação desativada" else if (!s.paid) "Pagamento pendente" else "OK")
                .put("server_time_ms", now).put("data", place)
            "ping.php" -> JSONObject().put("message", "pong").put("station_id", s.stationId)
                .put("timestamp", now / 1000).put("server_time_ms", now)
                .put("data", place.put("formato", s.format).put("auto_start_enabled", if (s.autoStart) 1 else 0))
            "session.php" -> JSONObject().put("status", "success").put("manifest_version", s.manifestVersion)
                .put("user", JSONObject().put("id", s.stationId).put("nome", s.stationId).put("formato", s.format))
            "validate.php" -> JSONObject().put("status", "success")
                .put("data", JSONObject().put("id", s.stationId).put("nome", s.stationId).put("formato", s.format))
            "sync_views.php" -> JSONObject().put("status", "success").put("synced_count", body.optJSONArray("views")?.length() ?: 0)
            "app_logs.php" -> JSONObject().put("success", true).put("saved", body.optJSONArray("logs")?.length() ?: 0)
            "device_info.php" -> JSONObject().put("message", "OK")
            "download_status.php", "health_check.php" -> JSONObject().put("success", true)
            else -> return message(404, "not found")
        }
        return json(reply)
    }

    private fun updateApk(): MockResponse {
        val u = update ?: return json(JSONObject().put("version_code", 0))
        val link = addFile("update-${u.versionCode}.apk", u.apk)
        return json(JSONObject().put("version_code", u.versionCode).put("version_name", u.versionName)
            .put("download_url", link).put("sha256", u.sha256).put("size_bytes", u.apk.size))
    }

    /** GET (whole file, or `Range: bytes=a-[b]` → 206 with Content-Range) and HEAD. */
    private fun file(request: RecordedRequest, name: String): MockResponse {
        val bytes = files[name] ?: return message(404, "not found")
        val range = request.getHeader("Range")?.removePrefix("bytes=")?.split("-")
        val from = range?.get(0)?.toLongOrNull() ?: 0L
        val to = range?.getOrNull(1)?.toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
        if (range != null && from >= bytes.size) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        }
        val response = MockResponse().setHeader("Accept-Ranges", "bytes")
        if (fileBytesPerSecond > 0) response.throttleBody((fileBytesPerSecond / 10).coerceAtLeast(1), 100, TimeUnit.MILLISECONDS)
        if (range != null) response.setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
        if (request.method == "HEAD") return response.setHeader("Content-Length", to - from + 1)
        return response.setBody(Buffer().write(bytes, from.toInt(), (to - from + 1).toInt()))
    }

    private fun screenshot(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (stations.values.none { it.token == token }) return message(401, "Token inválido")
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")
            ?: return message(400, "multipart expected")
        val fields = JSONObject().put("token", token)
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val field = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1) ?: continue
                if (field == "image") fields.put("image_size", part.body.readByteArray().size)
                else fields.put(field, part.body.readUtf8())
            }
        }
        screenshots += fields
        return json(JSONObject().put("success", true))
    }

    private fun webSocket(stationId: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[stationId] = webSocket
            webSocket.send(JSONObject().put("type", "hello").put("station_id", stationId).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            when (msg.optString("type")) {
                "ping" -> webSocket.send(JSONObject().put("type", "pong").put("ping_id", msg.optString("ping_id"))
                    .put("timestamp", System.currentTimeMillis()).toString())
                "command_response" -> { commandReplies += msg; return }
            }
            wsMessages += msg
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(stationId, webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(stationId, webSocket)
        }
    })
}
