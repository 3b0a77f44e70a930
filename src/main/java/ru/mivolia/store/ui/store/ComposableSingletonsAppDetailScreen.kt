/*
 * Holds the app detail screen's fixed icons and button labels as properties of one internal
 * object, so the same lambda instance is reused wherever it is passed. The lambdas with no
 * receiver fit plain icon slots. The RowScope ones match the content slot of Material3 buttons, so
 * each must be placed where its receiver type is expected.
 */
package ru.mivolia.store.ui.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas for [AppDetailScreen] that capture no state
 * and are therefore kept as static instances.
 */
internal object ComposableSingletonsAppDetailScreen {

    /**
     * The contentDescription is what accessibility services announce. With no tint given, the icon
     * takes the surrounding LocalContentColor.
     */
    val arrowBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Назад",
        )
    }

    val favoriteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.FavoriteBorder,
            contentDescription = "В избранное",
        )
    }

    val moreVertIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.MoreVert,
            contentDescription = "Ещё",
        )
    }

    /**
     * A SemiBold twin, retryButtonBoldText, also exists, so choose the one whose weight fits the
     * button.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    /**
     * This is the only icon here with a fixed white tint, so it stays white whatever content color
     * surrounds it.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = "Закрыть",
            tint = Color.White,
        )
    }

    val loginButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Войти, чтобы оценить",
            fontWeight = FontWeight.SemiBold,
        )
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val retryButtonBoldText: @Composable RowScope.() -> Unit = {
        Text("Повторить", fontWeight = FontWeight.SemiBold)
    }

    /**
     * The update and download labels share 16 sp SemiBold styling, so restyling one alone makes
     * the two buttons look different.
     */
    val updateButtonText: @Composable RowScope.() -> Unit = {
        Text("Обновить", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    val downloadButtonText: @Composable RowScope.() -> Unit = {
        Text("Скачать", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
