package com.elnotro.biscate.data.model

/** A review one user leaves for another. */
data class Review(
    val id: String,
    val authorId: String,
    val targetId: String,
    val rating: Int,
    val body: String,
)
