/*
 * Holds one location result that kotlinx.serialization decodes, using defaults for any field
 * absent from the input.
 */
package com.peldalor.loc.net

import kotlinx.serialization.Serializable

/**
 * An explicit null for a non-null field such as name fails decoding unless the Json decoder
 * coerces input values.
 */
@Serializable
data class LocResult(
    val id: String? = null,
    val date: String? = null,
    val public: Boolean = false,
    val name: String = "",
    val type: String = "unknown",
    val city: String? = null,
    val country: String? = null,
    val coordinates: Coordinates? = null,
    val confidence: String = "low",
    val description: String = "",
    val details: String = "",
    val geocoded: Boolean = false,
)
