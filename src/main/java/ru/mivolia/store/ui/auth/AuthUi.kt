package ru.mivolia.store.ui.auth

import androidx.compose.ui.graphics.Color
import ru.mivolia.store.ui.theme.MivoliaColors

/**
 * Internal, so the sign-in screen can use these colors.
 */
internal object AuthUi {
    val Bg = Color(0xFF0B0B0F)
    val Muted = Color(0xFF9CA3AF)
    val Accent = MivoliaColors.Accent
}
