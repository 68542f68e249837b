/*
 * Builds a Profile from JSON object text, with absent fields defaulting to empty strings and
 * false.
 */
package com.elnotro.biscate.data.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ProfileJson {

    @Throws(JSONException::class)
    fun parse(raw: String): Profile {
        val o = JSONObject(raw)
        // An absent or non-array "missing" key yields an empty list instead of failing.
        val missing = o.optJSONArray("missing") ?: JSONArray()
        return Profile(
            photoUrl = o.optString("photo_url"),
            bankAccount = o.optString("bank_account"),
            billingAddress = o.optString("billing_address"),
            dateOfBirth = o.optString("date_of_birth"),
            phone = o.optString("phone"),
            complete = o.optBoolean("complete"),
            missing = (0 until missing.length()).map { missing.optString(it) },
        )
    }
}
