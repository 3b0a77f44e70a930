package ru.mivolia.store.ui.store

/**
 * Тип содержимого элемента ленты по умолчанию — всегда null.
 */
object PosterItemNoKey : (Any?) -> Any? {
    /**
     * Ignores the item, so all items share one content type.
     */
    public override fun invoke(it: Any?): Any? {
        return null
    }
}
