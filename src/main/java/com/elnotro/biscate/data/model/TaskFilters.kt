/*
 * Holds the filter choices for a task list, with defaults that DEFAULT reproduces, and reports how
 * many of them differ from those defaults.
 */
package com.elnotro.biscate.data.model

data class TaskFilters(
    val categories: Set<String> = emptySet(),
    val mode: String = "all",
    val location: String = "",
    val radiusKm: Int = DEFAULT_RADIUS_KM,
    val minPriceCents: Int = 0,
    val maxPriceCents: Int = MAX_PRICE_CENTS,
    val availableOnly: Boolean = true,
    val noOffersOnly: Boolean = false,
    val sort: String = "recommended"
) {
    /**
     * Each filter group that differs from its default adds one. The price range counts once even
     * when both bounds move, and sort never counts. Example: categories {x}, minPriceCents 100 and
     * maxPriceCents 200 give 2.
     */
    fun activeCount(): Int {
        var count = 0
        if (categories.isNotEmpty()) count++
        if (mode != "all") count++
        if (location.isNotBlank()) count++
        if (radiusKm != DEFAULT_RADIUS_KM) count++
        if (minPriceCents > 0 || maxPriceCents < MAX_PRICE_CENTS) count++
        if (!availableOnly) count++
        if (noOffersOnly) count++
        return count
    }

    companion object {
        const val DEFAULT_RADIUS_KM = 50
        const val MAX_PRICE_CENTS = 500_000
        val DEFAULT = TaskFilters()
    }
}
