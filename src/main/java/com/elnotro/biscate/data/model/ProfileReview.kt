package com.elnotro.biscate.data.model

/**
 * A public review as shown on a user's profile.
 */
data class ProfileReview(
    val taskId: String,
    val rating: Int,
    val body: String,
    val createdAt: String,
)
