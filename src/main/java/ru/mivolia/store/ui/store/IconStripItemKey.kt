package ru.mivolia.store.ui.store

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the caller's key for that item.
 */
class IconStripItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : Lambda<Any?>(1), kotlin.jvm.functions.Function1<Int, Any?> {
    public override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
