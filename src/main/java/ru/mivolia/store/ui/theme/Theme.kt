/*
 * Chooses between two Material 3 color schemes by darkTheme, which follows the system setting
 * unless the caller passes a value. Only the listed color roles are set; the rest keep the
 * defaults of lightColorScheme and darkColorScheme.
 */
package ru.mivolia.store.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object MivoliaColors {
    /**
     * Also used as the dark scheme's primary color.
     */
    val Accent = Color(0xFF3B9EFF)
}

private val LightColors = lightColorScheme(
    primary = Color(0xFF1F6FD1),
    onPrimary = Color.White,
    secondaryContainer = Color(0xFFD8E6FB),
    onSecondaryContainer = Color(0xFF0E2A4D),
    background = Color(0xFFF7F8FA),
    surfaceContainer = Color(0xFFEEF1F5),
    surfaceVariant = Color(0xFFE2E6EC),
    onSurfaceVariant = Color(0xFF4A5058),
    outlineVariant = Color(0xFFC9CED6),
)

private val DarkColors = darkColorScheme(
    primary = MivoliaColors.Accent,
    onPrimary = Color(0xFF00213F),
    secondaryContainer = Color(0xFF1E3350),
    onSecondaryContainer = Color(0xFFD8E6FB),
    background = Color(0xFF0B0D10),
    surfaceContainer = Color(0xFF16191E),
    surfaceVariant = Color(0xFF262A31),
    onSurfaceVariant = Color(0xFFB0B4BA),
    outlineVariant = Color(0xFF3A3F47),
)

@Composable
fun MivoliaTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The chosen scheme is the only thing set on MaterialTheme, so typography and shapes stay at
    // their defaults.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
