/*
 * Serializable record of a location's place, confidence, description and coordinates.
 */
package com.peldalor.loc.net

import kotlinx.serialization.Serializable

/**
 * Null defaults let input lacking any key still decode.
 */
@Serializable
data class LocUpdate(
    val name: String? = null,
    val type: String? = null,
    val city: String? = null,
    val country: String? = null,
    val confidence: String? = null,
    val description: String? = null,
    val details: String? = null,
    val coordinates: Coordinates? = null,
)
