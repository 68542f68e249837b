/*
 * Turns raw JSON text into PublicProfile and ProfileReview values. The two methods share no state,
 * and absent fields become empty strings, zero or false rather than errors.
 */
package com.elnotro.biscate.data.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses a public profile and its list of reviews from JSON.
 */
object PublicProfileJson {

    @Throws(JSONException::class)
    fun parse(raw: String): PublicProfile {
        val data = JSONObject(raw)
        // An absent or non-array "profile_missing" yields an empty missing list.
        val missingJson = data.optJSONArray("profile_missing") ?: JSONArray()
        return PublicProfile(
            id = data.optString("id"),
            name = data.optString("name"),
            role = data.optString("role"),
            kyc = data.optString("kyc"),
            rating = data.optDouble("rating", 0.0),
            complete = data.optBoolean("profile_complete"),
            missing = (0 until missingJson.length()).map { missingJson.optString(it) },
        )
    }

    @Throws(JSONException::class)
    fun parseReviews(raw: String): List<ProfileReview> {
        val array = JSONArray(raw)
        // Any element that is not a JSON object makes getJSONObject throw, so one bad entry fails
        // the whole list. An absent rating becomes 0.
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            ProfileReview(
                taskId = item.optString("task_id"),
                rating = item.optInt("rating"),
                body = item.optString("body"),
                createdAt = item.optString("created_at"),
            )
        }
    }
}
