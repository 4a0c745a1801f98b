/*
 * Serializable pair of a token string and an email string.
 */
package com.peldalor.loc.net

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is absent.
 */
@Serializable
data class AuthResponse(val token: String, val email: String)
