package ru.mivolia.store.ui.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Composable lambdas for [UpdatesScreen] that capture no state
 * and are therefore kept as static instances.
 */
internal object ComposableSingletonsUpdatesScreen {

    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    /**
     * Semibold weight sets this apart from the plain retry label. The RowScope receiver fits a
     * Material 3 button's content slot.
     */
    val updateAllButtonText: @Composable RowScope.() -> Unit = {
        Text("Обновить все", fontWeight = FontWeight.SemiBold)
    }
}
