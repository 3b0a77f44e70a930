/*
 * Orders library items by title, ignoring case by lowercasing both titles before comparing.
 */
package ru.mivolia.store.ui.profile

internal class LibraryInstalledTitleComparator : Comparator<LibraryItem> {
    override fun compare(a: LibraryItem, b: LibraryItem): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
