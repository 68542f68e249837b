/*
 * Reads and writes the signed-in user's profile, and fetches other users' public profiles and
 * reviews by id. Each response passes through ProfileJson or PublicProfileJson inside mapCatching,
 * so a parse error reaches the caller as a failed Result. Both get and update resolve a Profile
 * parsed the same way.
 */
package com.elnotro.biscate.data.repo

import com.elnotro.biscate.data.ApiClient
import com.elnotro.biscate.data.model.Profile
import com.elnotro.biscate.data.model.ProfileJson
import com.elnotro.biscate.data.model.ProfileReview
import com.elnotro.biscate.data.model.PublicProfile
import com.elnotro.biscate.data.model.PublicProfileJson
import org.json.JSONObject

/** Own profile (account/profile) + public profiles/reviews by id. */
object ProfileRepository {

    fun get(token: String?, onResult: (Result<Profile>) -> Unit) {
        ApiClient.get("account/profile", token) { r ->
            onResult(r.mapCatching { ProfileJson.parse(it) })
        }
    }

    /** Partial update; sends only the given fields. Resolves the refreshed profile. */
    fun update(token: String?, values: Map<String, String>, onResult: (Result<Profile>) -> Unit) {
        // Every value is sent as a JSON string, e.g. mapOf("bio" to "hi") becomes {"bio":"hi"}.
        val body = JSONObject().apply { values.forEach { (k, v) -> put(k, v) } }.toString()
        ApiClient.put("account/profile", body, token) { r ->
            onResult(r.mapCatching { ProfileJson.parse(it) })
        }
    }

    fun publicProfile(token: String?, userId: String, onResult: (Result<PublicProfile>) -> Unit) {
        ApiClient.get("profiles/$userId", token) { r ->
            onResult(r.mapCatching { PublicProfileJson.parse(it) })
        }
    }

    fun reviews(token: String?, userId: String, onResult: (Result<List<ProfileReview>>) -> Unit) {
        ApiClient.get("profiles/$userId/reviews", token) { r ->
            onResult(r.mapCatching { PublicProfileJson.parseReviews(it) })
        }
    }
}
