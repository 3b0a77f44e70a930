/*
 * Maps a list index to the key of the notification at that index.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreNotification

class NotificationsScreenKeyAt(private val key: (StoreNotification) -> Any, private val items: List<StoreNotification>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
