/*
 * Ends a drag by reading the start and target rows and resetting the shared state. It then reports
 * a move only when both rows are set and they differ.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class DragEndHandler(
    private val onMove: (Int, Int) -> Unit,
    private val dragFrom: MutableIntState,
    private val dragTo: MutableIntState,
    private val dragOffsetY: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        val from = dragFrom.intValue
        val to = dragTo.intValue
        dragFrom.intValue = -1
        dragTo.intValue = -1
        dragOffsetY.floatValue = 0f
        if (from >= 0 && to >= 0 && from != to) onMove(from, to)
    }
}
