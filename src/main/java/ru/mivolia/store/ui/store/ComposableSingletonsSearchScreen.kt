package ru.mivolia.store.ui.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas for [SearchScreen] that capture no state
 * and are therefore kept as static instances.
 */
internal object ComposableSingletonsSearchScreen {

    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    /**
     * The arrow is auto-mirrored, so it flips in right-to-left layouts. Screen readers announce
     * the description.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
    }
}
