/*
 * Keeps the notifications screen's fixed title, back icon, read-all label and list spacer as
 * shared lambdas. Each one's receiver type decides where it can go: plain slots, button content
 * (RowScope) or lazy-list items (LazyItemScope).
 */
package ru.mivolia.store.ui.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas for [NotificationsScreen] that capture no state
 * and are therefore kept as static instances.
 */
internal object ComposableSingletonsNotificationsScreen {

    val titleText: @Composable () -> Unit = {
        Text("Уведомления", fontWeight = FontWeight.SemiBold)
    }

    /**
     * The contentDescription is what accessibility services read aloud.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
    }

    val readAllButtonText: @Composable RowScope.() -> Unit = {
        Text("Прочитать все", fontWeight = FontWeight.SemiBold)
    }

    /**
     * This item draws nothing and only adds 12 dp of vertical space inside a lazy list.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
}
