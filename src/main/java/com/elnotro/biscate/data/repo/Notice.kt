/*
 * One notification entry, built by NotificationRepository's parser; task fields may be null.
 */
package com.elnotro.biscate.data.repo

data class Notice(
    val id: Int,
    val type: String,
    val taskId: String?,
    val taskTitle: String?,
    val body: String,
    val read: Boolean,
    val createdAt: String,
)
