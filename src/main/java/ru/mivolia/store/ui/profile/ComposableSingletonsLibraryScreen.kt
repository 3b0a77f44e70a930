/*
 * Collects the fixed composable pieces of the library screen as lambdas stored once in an object:
 * a semi-bold title, a back-arrow icon and labels for its update, open, storefront, sign-in and
 * retry buttons. Every reference gets the same instance.
 */
package ru.mivolia.store.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object LibraryScreenSingletons {
    internal val titleText: @Composable (() -> Unit) = {
        Text(
            text = "Мои приложения",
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
     * The RowScope receiver gives these labels the shape of a Material 3 button content slot, so
     * they can be passed straight as a button's content.
     */
    internal val updateButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Обновить",
            fontWeight = FontWeight.SemiBold,
        )
    }
    internal val openButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Открыть",
            fontWeight = FontWeight.SemiBold,
        )
    }
    internal val storefrontButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "В витрину",
            fontWeight = FontWeight.SemiBold,
        )
    }
    internal val signInButtonText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Войти через Mivolia ID",
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Unlike the other labels in this object, this one keeps the default font weight.
     */
    internal val retryButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Повторить")
    }
}
