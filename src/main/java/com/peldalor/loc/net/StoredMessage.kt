/*
 * Serializable pair of a role and its text content, both required.
 */
package com.peldalor.loc.net

import kotlinx.serialization.Serializable

@Serializable
data class StoredMessage(val role: String, val content: String)
