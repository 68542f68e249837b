/*
 * Holds the signed-in user's profile that Session reads back from stored preferences.
 */
package com.elnotro.biscate.data

/** Local profile of the signed-in user. */
data class User(
    val id: String,
    val email: String,
    val name: String,
    val role: String,
    val kyc: String,
    val rating: Double,
) {
    override fun toString(): String =
        "User(id=$id, email=$email, name=$name, role=$role$kyc, rating=$rating)"
}
