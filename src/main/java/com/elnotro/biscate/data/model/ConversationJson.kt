/*
 * Turns JSON array text into lists of Conversation or ChatMessage values, one per array element
 * and in array order. Absent string fields become empty strings and absent numbers zero, so only
 * malformed JSON or a non-object element throws.
 */
package com.elnotro.biscate.data.model

import org.json.JSONArray
import org.json.JSONException

object ConversationJson {

    @Throws(JSONException::class)
    fun parseList(raw: String): List<Conversation> {
        // An empty array gives an empty list.
        val arr = JSONArray(raw)
        return (0 until arr.length()).map {
            // getJSONObject throws JSONException if this element is not an object, so one bad
            // element fails the whole list.
            val o = arr.getJSONObject(it)
            Conversation(
                id = o.optString("id"),
                title = o.optString("title"),
                status = o.optString("status"),
                otherId = o.optString("other_id"),
                otherName = o.optString("other_name"),
                lastBody = o.optString("last_body"),
                lastAt = o.optString("last_at"),
                unread = o.optInt("unread"),
            )
        }
    }

    @Throws(JSONException::class)
    fun parseMessages(raw: String): List<ChatMessage> {
        val arr = JSONArray(raw)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            ChatMessage(
                id = o.optInt("id"),
                senderId = o.optString("sender_id"),
                senderName = o.optString("sender_name"),
                body = o.optString("body"),
                createdAt = o.optString("created_at"),
            )
        }
    }
}
