/*
 * Orders store assets ascending by sortOrder; equal values compare as zero.
 */
package ru.mivolia.store.ui.store

import ru.mivolia.store.data.StoreAsset

internal class SortOrderComparator : Comparator<StoreAsset> {
    override fun compare(a: StoreAsset, b: StoreAsset): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
