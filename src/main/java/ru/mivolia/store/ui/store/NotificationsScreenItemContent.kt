/*
 * Renders one notifications-list row per index. It looks up the notification, builds a click
 * handler and passes both to NotificationCard. The handler hands openItem the scope, API client,
 * both callbacks, the shared unread and list states, and the item.
 */
package ru.mivolia.store.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.mivolia.store.data.ApiClient
import ru.mivolia.store.data.StoreNotification

// Item content of the notifications list: one card per notification, with a remembered click handler.
class NotificationsScreenItemContent(private val items: List<StoreNotification>, private val coroutineScope: CoroutineScope, private val api: ApiClient, private val onUnreadChanged: (Long) -> Unit, private val onOpenApp: (String) -> Unit, private val unreadState: MutableState<Long>, private val itemsState: MutableState<List<StoreNotification>>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Reads from the captured list, not from itemsState, so the index must lie within items.
        val item = items[index]
        // The handler is rebuilt only when the scope, API, a callback or the item changes.
        // unreadState and itemsState are not keys, so replacing only those state objects keeps the
        // old handler.
        val onClick = remember(coroutineScope, api, onUnreadChanged, onOpenApp, item) {
            {
                openItem(
                    coroutineScope,
                    onOpenApp,
                    api,
                    onUnreadChanged,
                    unreadState,
                    itemsState,
                    item
                )
            }
        }
        NotificationCard(
            item,
            onClick,
        )
    }
}
