/*
 * Input for a new task: only title, description, price in cents and location must be supplied;
 * other fields have defaults.
 */
package com.elnotro.biscate.data.model

data class TaskDraft(
    val title: String,
    val description: String,
    val priceCents: Int,
    val location: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val category: String = "outros",
    val dueAt: String = "",
    val remote: Boolean = false
)
