/*
 * Lists the five visual styles available for a section.
 */
package ru.mivolia.store.ui.store

internal enum class SectionVisual {
    ListCarousel,
    IconStrip,
    PosterCards,
    AccentTiles,
    CompactChips,
}
