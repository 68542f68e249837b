package com.elnotro.biscate.data.repo

import com.elnotro.biscate.data.ApiClient
import org.json.JSONObject

object AuthRepository {

    /** Sends the Google ID token to the backend; resolves the parsed JSON response. */
    fun google(idToken: String, onResult: (Result<JSONObject>) -> Unit) {
        val body = JSONObject().put("id_token", idToken).toString()
        // mapCatching turns a response body that isn't valid JSON into a failed Result instead of
        // throwing.
        ApiClient.post("auth/google", body, token = null) { r ->
            onResult(r.mapCatching { JSONObject(it) })
        }
    }
}
