package com.elnotro.biscate.data.model

/**
 * A user's public profile card.
 */
data class PublicProfile(
    val id: String,
    val name: String,
    val role: String,
    val kyc: String,
    val rating: Double, // 0.0 when the JSON has no rating
    val complete: Boolean,
    val missing: List<String>,
)
