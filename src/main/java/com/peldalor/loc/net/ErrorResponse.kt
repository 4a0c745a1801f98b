package com.peldalor.loc.net

import kotlinx.serialization.Serializable

/**
 * The body of a failed call, {"error": "..."}; Api.errorOf reads it.
 */
@Serializable
data class ErrorResponse(val error: String)
