/*
 * Defines a fixed dark palette, maps part of it into a Material 3 dark color scheme, and LocTheme
 * applies that scheme to the content it wraps.
 */
package com.peldalor.loc.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Accent = Color(0xFF4A9EFF)

val Bg = Color(0xFF0A0A0A)
val Surface1 = Color(0xFF151515)
val Surface2 = Color(0xFF1E1E1E)
val TextPrimary = Color(0xFFE8E8E8)
val TextSecondary = Color(0xFF888888)

/**
 * Only Red goes into the scheme, as error; Green and Yellow must be used by name.
 */
val Green = Color(0xFF34D399)
val Yellow = Color(0xFFFBBF24)
val Red = Color(0xFFF87171)

/**
 * Color slots not set here keep darkColorScheme's defaults.
 */
private val LocColors = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    background = Bg,
    onBackground = TextPrimary,
    surface = Surface1,
    onSurface = TextPrimary,
    surfaceVariant = Surface2,
    onSurfaceVariant = TextSecondary,
    error = Red,
)

@Composable
fun LocTheme(content: @Composable () -> Unit) {
    // Only colors are overridden; typography and shapes stay at Material defaults.
    MaterialTheme(colorScheme = LocColors, content = content)
}
