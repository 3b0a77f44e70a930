/*
 * Orders entries by updatedAt text in descending order; missing dates become empty strings and so
 * sort last.
 */
package ru.mivolia.store.ui.profile

import ru.mivolia.store.data.StoreLibraryEntry

internal class LibraryUpdatedAtDescendingComparator : Comparator<StoreLibraryEntry> {
    override fun compare(a: StoreLibraryEntry, b: StoreLibraryEntry): Int = compareValues(b.updatedAt.orEmpty(), a.updatedAt.orEmpty())
}
