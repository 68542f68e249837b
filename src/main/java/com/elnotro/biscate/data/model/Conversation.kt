/*
 * One conversation summary: title, status, the other party, latest message and unread count.
 */
package com.elnotro.biscate.data.model

data class Conversation(
    val id: String,
    val title: String,
    val status: String,
    val otherId: String,
    val otherName: String,
    val lastBody: String,
    val lastAt: String,
    val unread: Int,
)
