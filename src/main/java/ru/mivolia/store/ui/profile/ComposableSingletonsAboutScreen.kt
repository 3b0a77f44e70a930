/*
 * Holds the About screen's semi-bold title text and back-arrow icon as composable lambdas stored
 * in an object, so each lambda is built once and the same instance is handed out on every
 * reference.
 */
package ru.mivolia.store.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object AboutScreenSingletons {
    internal val titleText: @Composable (() -> Unit) = {
        Text(
            text = "О приложении",
            fontWeight = FontWeight.SemiBold,
        )
    }
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Назад",
        )
    }
}
