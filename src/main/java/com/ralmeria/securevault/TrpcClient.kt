/*
 * Sends tRPC queries as GET and mutations as POST on the IO dispatcher, wrapping each input as
 * {"json": input}. Each call attaches the stored session cookie, executes the request, records any
 * new session cookie, then unwraps the envelope into its json value or throws TrpcException.
 * SessionStore's cookie is the only state shared between calls, so a cookie set by one response is
 * sent on the next request.
 */
package com.ralmeria.securevault

import android.content.Context
import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Minimal tRPC client for the SecureVault JSON HTTP API
 * (no superjson transformer — payloads are plain JSON).
 *
 *  - Query:    GET  <baseUrl><proc>?input=<JSON-encoded {"json": input}>
 *  - Mutation: POST <baseUrl><proc>  body {"json": input}
 *
 * Response envelope:
 *   { "result": { "data": { "json": <value> } } }   on success
 *   { "error":  { "json": { "message", "data": { "code", "httpStatus" } } } } on failure
 *
 * The `securevault_session_id` cookie returned by the server is kept in
 * SessionStore and sent on all subsequent trpc calls.
 */
class TrpcClient(context: Context) {

    /** The JVM system property `securevault.baseUrl` points the client at another server. */
    val baseUrl = System.getProperty("securevault.baseUrl", "https://vault.example:4444/api/trpc/")

    private val sessionStore = SessionStore(context.applicationContext)

    /**
     * Waits 15 seconds to connect and 30 to read; one client serves every call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Adds the Cookie header only when a session value is stored.
     */
    private fun applyCookie(builder: Request.Builder) {
        sessionStore.cookie?.let {
            builder.header("Cookie", "securevault_session_id=$it")
        }
    }

    /**
     * For "securevault_session_id=abc; Path=/" it stores "abc"; if several headers match, the last
     * one wins.
     */
    private fun captureCookie(response: Response) {
        for (setCookie in response.headers("Set-Cookie")) {
            if (setCookie.startsWith("securevault_session_id=")) {
                val value = setCookie.substringAfter("=").substringBefore(";")
                sessionStore.cookie = value
            }
        }
    }

    /**
     * Any top-level "error" key throws; otherwise result.data.json is returned as its org.json
     * type, or null when absent or JSON null.
     */
    private fun unwrap(bodyString: String): Any? {
        val root = JSONObject(bodyString)
        if (root.has("error")) {
            val err = root.getJSONObject("error").getJSONObject("json")
            val data = err.optJSONObject("data")
            // Codes are null only when "data" is missing; a data object without httpStatus gives
            // 0.
            throw TrpcException(
                trpcCode = data?.optString("code"),
                httpStatus = data?.optInt("httpStatus"),
                message = err.optString("message", "Request failed")
            )
        }
        val data = root.getJSONObject("result").getJSONObject("data")
        return if (data.isNull("json")) null else data.get("json")
    }

    /** GET query. Passes `{"json": input}` in the `input` query param. */
    suspend fun query(procedure: String, input: JSONObject? = null): Any? =
        withContext(Dispatchers.IO) {
            // Without input the parameter is omitted; with input the whole envelope is
            // percent-encoded.
            val url = if (input != null) {
                val envelope = JSONObject().put("json", input).toString()
                "$baseUrl$procedure?input=${Uri.encode(envelope)}"
            } else {
                "$baseUrl$procedure"
            }
            val builder = Request.Builder().url(url).get()
            applyCookie(builder)
            http.newCall(builder.build()).execute().use { resp ->
                captureCookie(resp)
                // A missing body becomes "{}", which lacks "result", so unwrap throws
                // JSONException.
                unwrap(resp.body?.string() ?: "{}")
            }
        }

    /** POST mutation. Body is `{"json": input}`. */
    suspend fun mutation(procedure: String, input: JSONObject): Any? =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("json", input).toString()
                .toRequestBody("application/json".toMediaType())
            val builder = Request.Builder()
                .url("$baseUrl$procedure")
                .post(body)
            applyCookie(builder)
            http.newCall(builder.build()).execute().use { resp ->
                captureCookie(resp)
                unwrap(resp.body?.string() ?: "{}")
            }
        }

    fun clearSession() = sessionStore.clear()
    /**
     * Only checks that a cookie is stored, not that the server still accepts it.
     */
    fun hasSession(): Boolean = sessionStore.cookie != null
}
