/*
 * Gives every item a null content type, ignoring its argument.
 */
package ru.mivolia.store.ui.store

object NotificationsScreenDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
