/*
 * Builds REST requests for task feeds, task details, bids, scheduling, payment release,
 * cancellation and reviews, and hands them to ApiClient, which reports back through the caller's
 * callback. The feed and detail calls parse the response text with TaskJson. The write calls pass
 * the raw response string straight through. Request bodies are written as JSON text in string
 * templates, and free-text values go through json first. The object holds no state, so each call
 * stands alone.
 */
package com.elnotro.biscate.data.repo

import com.elnotro.biscate.data.ApiClient
import com.elnotro.biscate.data.model.Task
import com.elnotro.biscate.data.model.TaskDraft
import com.elnotro.biscate.data.model.TaskFilters
import com.elnotro.biscate.data.model.TaskJson
import java.net.URLEncoder

object TaskRepository {
    fun feed(token: String?, mine: Boolean, query: String = "", lat: Double? = null, lng: Double? = null, radiusKm: Int = 25, filters: TaskFilters? = null, onResult: (Result<List<Task>>) -> Unit) {
        val q = mutableListOf<String>()
        // The mine flag wins over availability. Otherwise available=1 is sent when filters is null
        // or availableOnly is true, because a null filters makes the comparison with false true.
        if (mine) q.add("mine=1") else if (filters?.availableOnly != false) q.add("available=1")
        if (query.isNotBlank()) q.add("q=${URLEncoder.encode(query, "UTF-8")}")
        if (filters != null) {
            // All selected categories go into one comma-joined parameter, for example
            // categories=a,b.
            if (filters.categories.isNotEmpty()) q.add("categories=${filters.categories.joinToString(",")}")
            // Any mode other than these two values adds no remote parameter.
            if (filters.mode == "in_person") q.add("remote=0") else if (filters.mode == "remote") q.add("remote=1")
            if (filters.location.isNotBlank()) q.add("location=${URLEncoder.encode(filters.location, "UTF-8")}")
            if (filters.minPriceCents > 0) q.add("min_price=${filters.minPriceCents}")
            // Bounds are sent only when they narrow the range: min_price only above zero, and
            // max_price only below the MAX_PRICE_CENTS ceiling, which stands for no upper limit.
            if (filters.maxPriceCents < TaskFilters.MAX_PRICE_CENTS) q.add("max_price=${filters.maxPriceCents}")
            if (filters.noOffersOnly) q.add("no_offers=1")
            q.add("sort=${filters.sort}")
        }
        // Location parameters are sent only when both coordinates are known.
        if (lat != null && lng != null) {
            q.add("lat=$lat"); q.add("lng=$lng")
            // A radius from filters overrides the argument. With filters.radiusKm = 10 and the
            // default 25, radius_km=10 is sent.
            q.add("radius_km=${filters?.radiusKm ?: radiusKm}")
        }
        val path = if (q.isEmpty()) "tasks" else "tasks?${q.joinToString("&")}"
        // mapCatching turns a parse exception into a failed Result instead of throwing it into the
        // callback.
        ApiClient.get(path, token) { result ->
            onResult(result.mapCatching { TaskJson.parseList(it) })
        }
    }

    fun detail(token: String?, id: String, onResult: (Result<Task>) -> Unit) {
        ApiClient.get("tasks/$id", token) { result ->
            onResult(result.mapCatching { TaskJson.parseOne(it) })
        }
    }

    fun create(token: String?, draft: TaskDraft, onResult: (Result<String>) -> Unit) {
        ApiClient.post("tasks", TaskJson.toRequest(draft), token, onResult)
    }

    fun bid(
        token: String?,
        taskId: String,
        amountCents: Int,
        message: String,
        availability: String = "",
        onResult: (Result<String>) -> Unit,
    ) {
        // The amount goes in as a bare JSON number, while the text fields are escaped.
        val body = """{"amount_in_cents":$amountCents,"message":"${json(message)}","availability":"${json(availability)}"}"""
        ApiClient.post("tasks/$taskId/bids", body, token, onResult)
    }

    fun acceptBid(token: String?, bidId: String, onResult: (Result<String>) -> Unit) {
        ApiClient.post("bids/$bidId/accept", "{}", token, onResult)
    }

    fun complete(token: String?, taskId: String, onResult: (Result<String>) -> Unit) {
        ApiClient.post("tasks/$taskId/complete", "{}", token, onResult)
    }

    /** Releases the payment held for a task. */
    fun release(token: String?, taskId: String, onResult: (Result<String>) -> Unit) {
        ApiClient.post("tasks/$taskId/payments/release", "{}", token, onResult)
    }

    fun cancel(token: String?, taskId: String, reason: String, onResult: (Result<String>) -> Unit) {
        // Double quotes become single quotes before escaping, so the stored text never holds
        // escaped quotes.
        val safe = json(reason.replace("\"", "'"))
        ApiClient.post("tasks/$taskId/cancel", """{"reason":"$safe"}""", token, onResult)
    }

    fun proposeTime(token: String?, taskId: String, startsAt: String, onResult: (Result<String>) -> Unit) {
        ApiClient.post("tasks/$taskId/proposed_times", """{"starts_at":"$startsAt"}""", token, onResult)
    }

    fun acceptTime(token: String?, taskId: String, proposalId: String, onResult: (Result<String>) -> Unit) {
        // Accepting a proposed time uses PUT, while the other actions here use POST.
        ApiClient.put("tasks/$taskId/proposed_times/$proposalId/accept", "{}", token, onResult)
    }

    fun review(token: String?, taskId: String, rating: Int, body: String, onResult: (Result<String>) -> Unit) {
        val safe = json(body.replace("\"", "'"))
        ApiClient.post("tasks/$taskId/reviews", """{"rating":$rating,"body":"$safe"}""", token, onResult)
    }

    // Escapes a value for use inside a JSON string literal.
    private fun json(v: String) = v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")
        .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
}
