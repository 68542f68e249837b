/*
 * Runs JSON HTTP calls on a small thread pool and hands each caller a Result with the response
 * body or the failure. The get, post and put methods all go through request, which queues execute
 * on the executor. execute builds the URL, sets headers, writes any body, then returns the text or
 * throws ApiException. Callbacks run on a pool thread.
 */
package com.elnotro.biscate.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Tiny zero-dependency HTTP client for the Biscate REST API (HttpURLConnection).
 * All calls run off the main thread; callbacks are delivered as plain Results and
 * the caller is responsible for posting UI updates to the main thread.
 */
object ApiClient {

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /**
     * At most four calls run at once; later ones wait in the executor's queue.
     */
    private val executor = Executors.newFixedThreadPool(4)

    /** Called (off the main thread) when the API returns 401 — the token is no longer valid. */
    var onUnauthorized: (() -> Unit)? = null

    fun get(path: String, token: String?, onResult: (Result<String>) -> Unit) =
        request("GET", path, null, token, onResult)

    fun post(path: String, jsonBody: String, token: String?, onResult: (Result<String>) -> Unit) =
        request("POST", path, jsonBody, token, onResult)

    fun put(path: String, jsonBody: String, token: String?, onResult: (Result<String>) -> Unit) =
        request("PUT", path, jsonBody, token, onResult)

    private fun request(
        method: String,
        path: String,
        body: String?,
        token: String?,
        onResult: (Result<String>) -> Unit,
    ) {
        executor.execute {
            // runCatching turns timeouts, URL errors and ApiException into a failed Result, so a
            // thrown error still reaches onResult.
            val result = runCatching { execute(method, path, body, token) }
            onResult(result)
        }
    }

    private fun execute(method: String, path: String, body: String?, token: String?): String {
        // Paths starting with "http" are used as given; any other path is appended after the API
        // base and a slash.
        val url = URL(
            if (path.startsWith("http")) path
            else "${ApiConfig.getApiBaseUrl()}/${path.trimStart(*charArrayOf())}"
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The hook runs on this pool thread before the error body is read, and the caller
            // still receives the failure.
            if (status == 401) {
                onUnauthorized?.invoke()
            }
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing error stream gives empty text.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A blank error body is replaced by a status message, so a 500 with no body becomes
            // ApiException(500, "HTTP 500").
            if (status !in 200..299) throw ApiException(status, text.ifBlank { "HTTP $status" })
            return text
        } finally {
            connection.disconnect()
        }
    }
}
