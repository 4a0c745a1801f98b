/*
 * Serializable history entry where only id and date are required; missing fields take defaults,
 * such as low confidence.
 */
package com.peldalor.loc.net

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(
    val id: String,
    val date: String,
    val public: Boolean = false,
    val name: String = "",
    val city: String? = null,
    val country: String? = null,
    val confidence: String = "low",
    val coordinates: Coordinates? = null,
)
