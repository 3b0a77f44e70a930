/*
 * Gathers the welcome screen's colors in one object, shared by its labels and background.
 */
package ru.mivolia.store.ui.welcome

import androidx.compose.ui.graphics.Color
import ru.mivolia.store.ui.theme.MivoliaColors

internal object WelcomeUi {
    val Bg: Color = Color(0xFF0B0D10)
    val Muted: Color = Color(0xFF9AA0A6)
    /**
     * Taken from the shared theme, unlike the fixed ARGB values around it.
     */
    val Accent: Color = MivoliaColors.Accent
    val AccentSoft: Color = Color(0x663B9EFF)
    val AndroidGreen: Color = Color(0xFF3DDC84)
}
