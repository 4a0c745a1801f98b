/*
 * Wraps the backend's HTTP endpoints as suspend functions. Each public call builds a path or JSON
 * body and hands it to post or get, which switch to the IO dispatcher and start the request
 * through authed with the bearer token from Prefs. execute then decodes the body into the caller's
 * type. Any non-success status becomes an ApiException whose message comes from errorOf.
 * photoBytes and delete call the client directly, since they return raw bytes or nothing instead
 * of decoded JSON.
 */
package com.peldalor.loc.net

import com.peldalor.loc.data.Prefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Minimal OkHttp client for the `loc` backend. All calls are JSON except photo bytes. */
class Api(private val prefs: Prefs) {

    /**
     * Extra keys in server responses are skipped instead of failing decoding, so response models
     * need only declare the fields they use.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * One client is shared by every call. A connection must open within 15 seconds, a response may
     * take up to 180 seconds to read, and an upload up to 120 seconds to write.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    // --- auth ---
    suspend fun login(email: String, password: String): AuthResponse =
        post("/api/login", buildJsonObject {
            put("email", email); put("password", password)
        })

    suspend fun register(email: String, password: String): AuthResponse =
        post("/api/register", buildJsonObject {
            put("email", email); put("password", password)
        })

    suspend fun logout() {
        try {
            // Any exception, whether a network failure or an ApiException for a bad status, is
            // swallowed here, so logout never throws to its caller.
            post<JsonObject>("/api/logout", buildJsonObject {})
        } catch (e: Exception) {
            // logout failures are ignored
        }
    }

    // --- app ---
    data class Gps(val lat: Double, val lon: Double, val accuracy: Float?)

    suspend fun analyze(imageBase64: String, mediaType: String, gps: Gps?): LocResult =
        post("/api/analyze", buildJsonObject {
            put("image", imageBase64); put("mediaType", mediaType)
            /**
             * The gps object is sent only when a fix exists, and accuracy is left out entirely
             * when null rather than sent as a JSON null.
             */
            if (gps != null) putJsonObject("gps") {
                put("lat", gps.lat); put("lon", gps.lon)
                if (gps.accuracy != null) put("accuracy", gps.accuracy)
            }
        })

    suspend fun chat(id: String, message: String, withPhoto: Boolean): ChatResponse =
        post("/api/chat", buildJsonObject {
            put("id", id); put("message", message); put("withPhoto", withPhoto)
        })

    suspend fun history(): HistoryResponse = get("/api/history")
    suspend fun gallery(): HistoryResponse = get("/api/gallery")
    suspend fun item(id: String): ItemResponse = get("/api/item/$id")
    suspend fun setVisibility(id: String, visible: Boolean) {
        post<JsonObject>("/api/item/$id/visibility", buildJsonObject { put("public", visible) })
    }
    suspend fun appLatest(): AppLatest = get("/api/app/latest")

    /** Fetch a history item's photo bytes. */
    suspend fun photoBytes(id: String): ByteArray = withContext(Dispatchers.IO) {
        client.newCall(authed("/api/photo/$id").get().build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(errorOf(r.body?.string(), r.code))
            // A success with no body yields an empty array instead of null.
            r.body?.bytes() ?: ByteArray(0)
        }
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        client.newCall(authed("/api/item/$id").delete().build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(errorOf(r.body?.string(), r.code))
        }
    }

    // --- plumbing ---
    private fun authed(path: String) = Request.Builder()
        .url(prefs.serverUrl + path)
        .header("Authorization", "Bearer ${prefs.authToken}")

    /**
     * These helpers are inline and reified so that T reaches decodeFromString. The body is sent as
     * compact JSON text from toString.
     */
    private suspend inline fun <reified T> post(path: String, body: JsonObject): T =
        withContext(Dispatchers.IO) {
            execute(authed(path).post(body.toString().toRequestBody(jsonMedia)).build())
        }

    private suspend inline fun <reified T> get(path: String): T =
        withContext(Dispatchers.IO) { execute(authed(path).get().build()) }

    private inline fun <reified T> execute(request: Request): T {
        // `use` closes the response even when this block throws or returns early.
        client.newCall(request).execute().use { r ->
            val text = r.body?.string() ?: ""
            if (!r.isSuccessful) throw ApiException(errorOf(text, r.code))
            return json.decodeFromString<T>(text)
        }
    }

    /**
     * Prefers the server's JSON error message and falls back to the status code. For example, a
     * body of {"error":"bad password"} gives "bad password", while a blank, missing or non-JSON
     * body with status 401 gives "HTTP 401".
     */
    private fun errorOf(bodyText: String?, code: Int): String =
        bodyText?.takeIf { it.isNotBlank() }?.let {
            try {
                json.decodeFromString<ErrorResponse>(it).error
            } catch (e: Exception) {
                null
            }
        } ?: "HTTP $code"
}
