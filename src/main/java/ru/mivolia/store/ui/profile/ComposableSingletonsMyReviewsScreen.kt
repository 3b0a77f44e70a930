/*
 * Stores the My Reviews screen's title text, back-arrow icon, and sign-in and retry button labels
 * as composable lambdas in an object, created once and reused on each reference.
 */
package ru.mivolia.store.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object MyReviewsScreenSingletons {
    internal val titleText: @Composable (() -> Unit) = {
        Text(
            text = "Мои отзывы",
            fontWeight = FontWeight.SemiBold,
        )
    }
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Назад",
        )
    }
    /**
     * The RowScope receiver matches a button content slot, and this label is set semi-bold.
     */
    internal val signInButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Войти",
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Plain text at the default weight, unlike the semi-bold sign-in label.
     */
    internal val retryButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Повторить")
    }
}
