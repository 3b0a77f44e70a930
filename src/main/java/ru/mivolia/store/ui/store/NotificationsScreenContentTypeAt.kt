/*
 * Resolves a list index to the content type of the notification stored at that index; indexes
 * outside items throw.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreNotification

class NotificationsScreenContentTypeAt(private val contentType: (StoreNotification) -> Any?, private val items: List<StoreNotification>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
