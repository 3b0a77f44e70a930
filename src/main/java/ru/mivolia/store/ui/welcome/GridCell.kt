/*
 * Pairs a grid column and row with an app and two timing values.
 */
package ru.mivolia.store.ui.welcome

import ru.mivolia.store.data.StoreApp

internal data class GridCell(
    val col: Int,
    val row: Int,
    val app: StoreApp,
    val delayMs: Long,
    val fallMs: Int,
)
