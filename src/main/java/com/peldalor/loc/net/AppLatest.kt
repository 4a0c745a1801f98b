/*
 * Serializable record holding a version name, a numeric version code and release notes.
 */
package com.peldalor.loc.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates any missing key.
 */
@Serializable
data class AppLatest(
    val version: String = "",
    val versionCode: Int = 0,
    val releaseNotes: String = "",
)
