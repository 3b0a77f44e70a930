package ru.mivolia.store.ui.store

import kotlin.jvm.internal.Lambda

/**
 * Тип содержимого элемента ленты по умолчанию — всегда null.
 */
object PosterItemNoKey : Lambda<Any?>(1), kotlin.jvm.functions.Function1<Any?, Any?> {
    /**
     * Ignores the item, so all items share one content type.
     */
    public override fun invoke(it: Any?): Any? {
        return null
    }
}
