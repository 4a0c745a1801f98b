/*
 * Serializable reply that holds text plus an optional LocUpdate.
 */
package com.peldalor.loc.net

import kotlinx.serialization.Serializable

/**
 * locUpdate defaults to null, so a reply without that key still decodes.
 */
@Serializable
data class ChatResponse(val text: String, val locUpdate: LocUpdate? = null)
