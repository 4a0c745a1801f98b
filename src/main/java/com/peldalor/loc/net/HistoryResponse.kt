/*
 * Serializable wrapper whose required items field holds the history entries.
 */
package com.peldalor.loc.net

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(
    val items: List<HistoryItem>,
)
