package ru.mivolia.store.ui.store

import kotlin.Pair
import ru.mivolia.store.data.StoreApp
import ru.mivolia.store.data.StoreCategory

/**
 * Секции главной страницы каталога.
 */
internal data class HomeSections(
    val best: List<StoreApp>,
    val hits: List<StoreApp>,
    val newest: List<StoreApp>,
    val featured: List<StoreApp>,
    val categories: List<Pair<StoreCategory, List<StoreApp>>>,
)
