/*
 * Turns server JSON into Task models and turns a TaskDraft into request body text. parseList and
 * parseOne both pass every task object through toTask. toTask reads the nested bids, proposed
 * times and reviews, and falls back across alternative key names and shapes. toRequest builds the
 * body by string concatenation, running each text value through escape.
 */
package com.elnotro.biscate.data.model

import org.json.JSONArray
import org.json.JSONObject

object TaskJson {

    fun parseList(raw: String): List<Task> {
        val trimmed = raw.trim()
        // A body starting with "[" is the list itself. Otherwise the list is read from "items",
        // and an object without that key gives an empty list.
        val array = if (trimmed.startsWith("[")) {
            JSONArray(trimmed)
        } else {
            JSONObject(trimmed).optJSONArray("items") ?: JSONArray()
        }
        // getJSONObject throws if any element is not an object, so one malformed entry fails the
        // whole list.
        return (0 until array.length()).map { toTask(array.getJSONObject(it)) }
    }

    fun parseOne(raw: String): Task = toTask(JSONObject(raw))

    private fun toTask(item: JSONObject): Task {
        val bidsArray = item.optJSONArray("bids") ?: JSONArray()
        val bids = (0 until bidsArray.length()).map { index ->
            val bid = bidsArray.getJSONObject(index)
            Bid(
                id = bid.optString("id"),
                airtaskerId = bid.optString("airtasker_id"),
                authorName = bid.optString("author_name").ifBlank {
                    // Used when author_name is blank or missing. A bid with neither an author_name
                    // nor a user object gets "".
                    bid.optJSONObject("user")?.optString("name") ?: ""
                },
                amountCents = bid.optInt(if (bid.has("amount_in_cents")) "amount_in_cents" else "amount"),
                message = bid.optString("message"),
                availability = bid.optString("availability"),
                status = bid.optString("state").ifBlank { bid.optString("status") }
            )
        }
        val proposedArray = item.optJSONArray("proposed_times") ?: JSONArray()
        val proposedTimes = (0 until proposedArray.length()).map { index ->
            val pt = proposedArray.getJSONObject(index)
            ProposedTime(
                id = pt.optString("id"),
                proposerId = pt.optString("proposer_id"),
                startsAt = pt.optString("starts_at"),
                status = pt.optString("status")
            )
        }

        val reviewsArray = item.optJSONArray("reviews") ?: JSONArray()
        val reviews = (0 until reviewsArray.length()).map { index ->
            val r = reviewsArray.getJSONObject(index)
            Review(
                id = r.optString("id"),
                authorId = r.optString("author_id"),
                targetId = r.optString("target_id"),
                rating = r.optInt("rating"),
                body = r.optString("body")
            )
        }

        // location pode ser string ou objeto
        val loc = item.opt("location")
        // A location object whose name is null, a plain string, or the text "null" in any case all
        // end as "". Any other type, such as a number, also gives "".
        val locationName = when (loc) {
            is JSONObject -> if (loc.isNull("name")) "" else loc.optString("name")
            is String -> loc
            else -> ""
        }.let { if (it.equals("null", ignoreCase = true)) null else it } ?: ""

        // Coordenadas e distancia.
        val locObj = item.opt("location") as? JSONObject
        // The top-level key wins over the one nested in location. Null, missing and non-numeric
        // values (optDouble yields NaN) become null. Example: {"lat":null,"location":{"lat":1.5}}
        // gives 1.5.
        fun coord(top: String, nested: String): Double? = when {
            item.has(top) && !item.isNull(top) -> item.optDouble(top)
            locObj != null && locObj.has(nested) && !locObj.isNull(nested) -> locObj.optDouble(nested)
            else -> null
        }?.takeUnless { it.isNaN() }
        val lat = coord("lat", "lat")
        val lng = coord("lng", "lng")
        val distanceKm = if (item.has("distance_km") && !item.isNull("distance_km"))
            item.optDouble("distance_km").takeUnless { it.isNaN() }
        else null

        // price_in_cents is used whenever the key exists, even when it is 0. price is used only
        // when it is positive, and budget otherwise; budget is also the key toRequest writes.
        // Example: {"price":0,"budget":300} gives 300.
        val priceCents = when {
            item.has("price_in_cents") -> item.optInt("price_in_cents")
            item.optInt("price") > 0 -> item.optInt("price")
            else -> item.optInt("budget")
        }

        return Task(
            id = item.optString("id"),
            title = item.optString("title"),
            description = item.optString("description"),
            status = item.optString("state").ifBlank { item.optString("status", "requested") },
            priceCents = priceCents,
            feeCents = item.optInt("fee_in_cents"),
            location = locationName,
            category = item.optString("category").ifBlank { "outros" },
            remote = item.optInt("remote") == 1 || item.optBoolean("remote"),
            dueAt = item.optString("due_at"),
            lat = lat,
            lng = lng,
            distanceKm = distanceKm,
            online = item.optInt("online") == 1 || item.optBoolean("online"),
            taskerId = item.optString("tasker_id").ifBlank {
                item.optJSONObject("assignee")?.optString("id") ?: ""
            },
            posterId = item.optString("poster_id").ifBlank {
                item.optJSONObject("poster")?.optString("id") ?: ""
            },
            posterName = item.optJSONObject("poster")?.optString("name").orEmpty().ifBlank {
                item.optString("poster_name")
            },
            posterRating = item.optJSONObject("poster")
                ?.optDouble("rating", 0.0)
                ?: item.optDouble("poster_rating", 0.0),
            airtaskerId = item.optString("airtasker_id").takeIf { it.isNotBlank() },
            createdAt = item.optString("created_at"),
            bids = bids,
            proposedTimes = proposedTimes,
            reviews = reviews
        )
    }

    /**
     * title, description, budget, category and location.name are always written. due_at and remote
     * are written only when set. Every field before location ends with a comma, which is valid
     * because location always comes last.
     */
    fun toRequest(draft: TaskDraft): String {
        return buildString {
            append("{")
            append("\"title\":\"").append(escape(draft.title)).append("\",")
            append("\"description\":\"").append(escape(draft.description)).append("\",")
            append("\"budget\":").append(draft.priceCents).append(",")
            append("\"category\":\"").append(escape(draft.category)).append("\",")
            if (draft.dueAt.isNotBlank()) {
                append("\"due_at\":\"").append(escape(draft.dueAt)).append("\",")
            }
            if (draft.remote) append("\"remote\":1,")
            append("\"location\":{\"name\":\"").append(escape(draft.location)).append("\"")
            // Coordinates are written only as a pair, so one without the other leaves both out.
            if (draft.lat != null && draft.lng != null) {
                append(",\"lat\":").append(draft.lat)
                append(",\"lng\":").append(draft.lng)
            }
            append("}")
            // The first brace closes the location object and the second closes the root.
            append("}")
        }
    }

    /**
     * Backslashes are replaced first so the ones added for quotes and newlines are not doubled.
     * Other control characters (tab, carriage return...) become \u escapes.
     */
    private fun escape(value: String): String {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
    }
}
