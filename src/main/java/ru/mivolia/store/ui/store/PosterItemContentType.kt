package ru.mivolia.store.ui.store

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to that item's content type, null allowed.
 */
class PosterItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), kotlin.jvm.functions.Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
