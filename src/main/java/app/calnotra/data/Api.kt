/*
 * Talks to the app's HTTP server with HttpURLConnection. connect opens a request, adds the bearer
 * token when Prefs holds one, writes an optional JSON body and turns any non-2xx status into
 * ApiException. call runs connect on the IO dispatcher and reads the whole body as text, which the
 * public methods either decode as JSON or return as is. captureAsk instead keeps the connection
 * open and turns the streamed body into AskEvent values one line at a time. Prefs is read on every
 * request, so a changed server or token applies to the next call without a new Api.
 */
package app.calnotra.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Client of the app's server (contract: shared/API.md); the base URL is read from Prefs at each call. */
class Api(private val prefs: Prefs) {
    /**
     * ignoreUnknownKeys lets answers carry fields the data classes lack without failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Sends the request and returns the connection of a 2xx answer; any other answer throws ApiException. */
    private fun connect(method: String, path: String, body: JsonObject? = null): HttpURLConnection {
        // prefs.server has no trailing slash and every path here starts with one, so the two join
        // into a single URL.
        val c = URL(prefs.server + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15_000
        prefs.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Reading responseCode sends the request and waits for the status. A 404 whose body is
        // {"error":"Not found"} throws ApiException(404, "Not found"), and one whose body cannot
        // be parsed throws with "HTTP 404".
        val code = c.responseCode
        if (code !in 200..299) {
            val error = runCatching {
                json.parseToJsonElement(c.errorStream.use { it.readBytes().decodeToString() }).jsonObject["error"]?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            c.disconnect()
            throw ApiException(code, error ?: "HTTP $code")
        }
        return c
    }

    private suspend fun call(method: String, path: String, body: JsonObject? = null): String = withContext(Dispatchers.IO) {
        val c = connect(method, path, body)
        // The finally disconnects even when reading fails, so each call releases its connection.
        try { c.inputStream.use { it.readBytes().decodeToString() } } finally { c.disconnect() }
    }

    suspend fun login(email: String, password: String) {
        val answer = call("POST", "/api/auth/login", buildJsonObject { put("email", email); put("password", password) })
        // An answer without a token field stores null, which leaves the app signed out; the email
        // is saved either way.
        prefs.token = json.parseToJsonElement(answer).jsonObject["token"]?.jsonPrimitive?.contentOrNull
        prefs.email = email
    }

    suspend fun listSessions(): List<SessionMeta> = json.decodeFromString(call("GET", "/api/capture/sessions"))

    suspend fun getSession(id: String): SessionDetail = json.decodeFromString(call("GET", "/api/capture/sessions/$id"))

    suspend fun clearCaptureSession(id: String) {
        call("DELETE", "/api/capture/sessions/$id")
    }

    suspend fun getInteractiveHtml(blob: String): String = call("GET", "/api/interactive/$blob")

    /** The answer's events as the server streams them, one `data:` line each. */
    fun captureAsk(imageB64: String?, question: String?, sessionId: String?): Flow<AskEvent> = flow {
        // Null arguments and an empty model are left out of the body, so the server applies its
        // own defaults for them.
        val body = buildJsonObject {
            imageB64?.let { put("image", it) }
            question?.let { put("question", it) }
            sessionId?.let { put("sessionId", it) }
            prefs.model.takeIf { it.isNotEmpty() }?.let { put("model", it) }
        }
        // Nothing is sent until the flow is collected, and each collection makes a new request.
        // flowOn moves this blocking work onto the IO dispatcher.
        val c = connect("POST", "/api/capture/ask", body)
        try {
            c.inputStream.bufferedReader().use { reader ->
                for (line in generateSequence { reader.readLine() }) {
                    // Only data: lines carry events; blank separators and any other lines are
                    // skipped.
                    if (!line.startsWith("data:")) continue
                    val event = json.parseToJsonElement(line.removePrefix("data:")).jsonObject
                    fun field(name: String) = event[name]?.jsonPrimitive?.contentOrNull
                    // A missing type or text becomes an empty string, while sessionId and error
                    // stay null when absent.
                    emit(AskEvent(field("type") ?: "", field("text") ?: "", field("sessionId"), field("error")))
                }
            }
        } finally {
            c.disconnect()
        }
    }.flowOn(Dispatchers.IO)
}
