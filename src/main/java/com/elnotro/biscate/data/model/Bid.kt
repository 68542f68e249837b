/*
 * Holds one bid: amount in whole cents, message, availability and status.
 */
package com.elnotro.biscate.data.model

data class Bid(
    val id: String,
    val airtaskerId: String,
    val authorName: String,
    val amountCents: Int,
    val message: String,
    val availability: String,
    val status: String,
)
