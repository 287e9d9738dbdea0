/*
 * Defines the Sentinel colours and the dark Material colour scheme built from them, which
 * SentinelTheme applies to its content.
 */
package net.alvorix.academyapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The Sentinel palette: dark surfaces, a brand green, amber for warnings and red for errors.
val sentinelGreen = Color(0xFF3DDC97)
val sentinelGreenDim = Color(0xFF1F8F5F)
val sentinelGreenSoft = Color(0xFF1C3A2E)
val sentinelAmber = Color(0xFFF5B942)
val sentinelDanger = Color(0xFFFF6B6B)
val sentinelText = Color(0xFFE8EDF2)
val sentinelMuted = Color(0xFF9AA5B1)
val sentinelBackground = Color(0xFF0F141A)
val sentinelSurfaceVariant = Color(0xFF161D26)
val sentinelContainer = Color(0xFF222C38)
val sentinelContainerHigh = Color(0xFF2E3A48)

// The same colours under the capitalised names some files use.
@get:JvmName("capitalSentinelGreen") val SentinelGreen get() = sentinelGreen
/**
 * Each getter returns the lower-case value, so both names always give the same colour.
 */
@get:JvmName("capitalSentinelMuted") val SentinelMuted get() = sentinelMuted
@get:JvmName("capitalSentinelContainer") val SentinelContainer get() = sentinelContainer

/**
 * Maps the palette onto Material roles, so components that use MaterialTheme colours pick up the
 * same greens, surfaces and text colours as the direct sentinel values.
 */
private val SentinelColors = darkColorScheme(
    primary = sentinelGreen,
    onPrimary = sentinelBackground,
    secondary = sentinelMuted,
    onSecondary = sentinelBackground,
    background = sentinelBackground,
    onBackground = sentinelText,
    surface = sentinelSurfaceVariant,
    onSurface = sentinelText,
    surfaceVariant = sentinelContainer,
    onSurfaceVariant = sentinelMuted,
    error = sentinelDanger,
)

@Composable
fun SentinelTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is replaced. Typography and shapes keep Material's defaults.
    MaterialTheme(colorScheme = SentinelColors, content = content)
}
