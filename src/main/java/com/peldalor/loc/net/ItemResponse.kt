/*
 * Models one item response, with its result and stored messages, for kotlinx.serialization
 * encoding and decoding.
 */
package com.peldalor.loc.net

import kotlinx.serialization.Serializable

/**
 * When decoding, absent public, own and messages fields become false, true and an empty list.
 */
@Serializable
data class ItemResponse(
    val id: String,
    val date: String,
    val `public`: Boolean = false,
    val own: Boolean = true,
    val result: LocResult,
    val messages: List<StoredMessage> = emptyList(),
)
