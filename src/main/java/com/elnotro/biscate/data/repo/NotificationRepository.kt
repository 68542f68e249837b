/*
 * Covers the notification endpoints: an unread count for the badge, the full list, and a bulk
 * mark-read. Only the list call turns the response into Notice values through the private parser.
 * The count call turns every error into zero.
 */
package com.elnotro.biscate.data.repo

import com.elnotro.biscate.data.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/** Bell / notifications API. */
object NotificationRepository {

    /** Unread count for the bell badge. Resolves 0 on any failure. */
    fun unread(token: String?, onResult: (Int) -> Unit) {
        ApiClient.get("notifications/count", token) { r ->
            onResult(
                r.getOrNull()?.let {
                    // optInt gives 0 when "unread" is missing or not numeric, and runCatching
                    // covers a body that is not a JSON object, e.g. a body of [] yields 0.
                    runCatching { JSONObject(it).optInt("unread") }.getOrDefault(0)
                } ?: 0
            )
        }
    }

    fun list(token: String?, onResult: (Result<List<Notice>>) -> Unit) {
        ApiClient.get("notifications", token) { r -> onResult(r.mapCatching { parse(it) }) }
    }

    /** Marks everything read; calls [onDone] once the request completes. */
    fun markRead(token: String?, onDone: () -> Unit = {}) {
        // The Result is ignored, so onDone runs after a failed request as well as a successful
        // one.
        ApiClient.post("notifications/read", "{}", token) { onDone() }
    }

    private fun parse(body: String): List<Notice> {
        // Expects a top-level JSON array; anything else throws, and mapCatching in list turns that
        // into a failure.
        val arr = JSONArray(body)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Notice(
                id = o.optInt("id"),
                type = o.optString("type"),
                taskId = o.optString("task_id").takeIf { it.isNotBlank() && it != "null" },
                taskTitle = o.optString("task_title").takeIf { it.isNotBlank() && it != "null" },
                body = o.optString("body"),
                read = o.optBoolean("read"),
                createdAt = o.optString("created_at"),
            )
        }
    }
}
