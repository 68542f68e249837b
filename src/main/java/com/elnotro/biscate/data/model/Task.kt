/*
 * Immutable task record with money as integer cents, nullable coordinates and distance, dates kept
 * as strings, and nested lists of bids, proposed times and reviews.
 */
package com.elnotro.biscate.data.model

/**
 * As a data class, equality and copy take in every field, including the three nested lists.
 */
data class Task(
    val id: String,
    val title: String,
    val description: String,
    val status: String,
    val priceCents: Int,
    val feeCents: Int,
    val location: String,
    val category: String,
    val remote: Boolean,
    val dueAt: String,
    val lat: Double?,
    val lng: Double?,
    val distanceKm: Double?,
    val online: Boolean,
    val taskerId: String,
    val posterId: String,
    val posterName: String,
    val posterRating: Double,
    val airtaskerId: String?,
    val createdAt: String,
    val bids: List<Bid>,
    val proposedTimes: List<ProposedTime>,
    val reviews: List<Review>
)
