package com.elnotro.biscate.data.model

/**
 * complete is read from its own field, not derived from missing, so the two may disagree.
 */
data class Profile(
    val photoUrl: String,
    val bankAccount: String,
    val billingAddress: String,
    val dateOfBirth: String,
    val phone: String,
    val complete: Boolean,
    /** Keys of the fields still missing, e.g. `["bank_account"]`. */
    val missing: List<String>,
) {
    /** Current value of a profile field by its API key, or empty for an unknown key. */
    fun value(key: String): String = when (key) {
        "phone" -> phone
        "bank_account" -> bankAccount
        "billing_address" -> billingAddress
        "date_of_birth" -> dateOfBirth
        "photo_url" -> photoUrl
        else -> ""
    }
}
