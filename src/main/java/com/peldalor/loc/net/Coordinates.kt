package com.peldalor.loc.net

import kotlinx.serialization.Serializable

/**
 * A point in decimal degrees; both fields are required.
 */
@Serializable
data class Coordinates(val lat: Double, val lon: Double)
