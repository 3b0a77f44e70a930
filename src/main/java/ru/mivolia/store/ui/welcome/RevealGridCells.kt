/*
 * Raises the revealed count by one as each cell's delayMs, counted from the start, passes.
 */
package ru.mivolia.store.ui.welcome

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun revealGridCells(cells: List<GridCell>, revealed: MutableIntState) {
    revealed.intValue = 0
    cells.forEachIndexed { index, cell ->
        val previousDelay = if (index == 0) 0L else cells[index - 1].delayMs
        // delayMs is cumulative, so each wait is the gap from the previous cell: 100 then 300
        // waits 200.
        delay(cell.delayMs - previousDelay)
        revealed.intValue = index + 1
    }
}
