/*
 * Wraps ApiClient calls for the conversation list, each task's private message thread, and sending
 * a message into that thread. Each read passes the raw body through ConversationJson inside
 * mapCatching, so a parse error reaches the caller as a failed Result rather than an exception.
 * The object holds no state: callers supply the token and get results through callbacks.
 */
package com.elnotro.biscate.data.repo

import com.elnotro.biscate.data.ApiClient
import com.elnotro.biscate.data.model.ChatMessage
import com.elnotro.biscate.data.model.Conversation
import com.elnotro.biscate.data.model.ConversationJson
import org.json.JSONObject

/** Lists conversations and threads, and sends private messages. */
object MessageRepository {

    fun conversations(token: String?, onResult: (Result<List<Conversation>>) -> Unit) {
        ApiClient.get("conversations", token) { r ->
            onResult(r.mapCatching { ConversationJson.parseList(it) })
        }
    }

    fun thread(token: String?, taskId: String, onResult: (Result<List<ChatMessage>>) -> Unit) {
        ApiClient.get("tasks/$taskId/private_messages", token) { r ->
            onResult(r.mapCatching { ConversationJson.parseMessages(it) })
        }
    }

    /** Sends a message; resolves the raw response body. */
    fun send(token: String?, taskId: String, body: String, onResult: (Result<String>) -> Unit) {
        // Building the body through JSONObject escapes any quotes or newlines in the message text.
        val json = JSONObject().put("body", body).toString()
        ApiClient.post("tasks/$taskId/private_messages", json, token, onResult)
    }
}
