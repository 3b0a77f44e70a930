package ru.mivolia.store.ui.store

/**
 * Тип содержимого элемента ленты по умолчанию — всегда null.
 */
object PosterItemNullContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
