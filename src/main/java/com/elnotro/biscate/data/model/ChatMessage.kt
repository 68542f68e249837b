/*
 * One chat message: numeric id, sender id and name, body, createdAt.
 */
package com.elnotro.biscate.data.model

data class ChatMessage(
    val id: Int,
    val senderId: String,
    val senderName: String,
    val body: String,
    val createdAt: String,
)
