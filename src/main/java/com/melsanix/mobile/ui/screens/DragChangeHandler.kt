/*
 * Updates the shared drag state on each pointer move: it adds the vertical movement to a running
 * offset and turns that offset into a target row index.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.melsanix.mobile.domain.Track
import kotlin.math.roundToInt

internal class DragChangeHandler(
    private val itemH: Float,
    private val tracks: List<Track>,
    private val dragOffsetY: MutableFloatState,
    private val dragFrom: MutableIntState,
    private val dragTo: MutableIntState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        dragOffsetY.floatValue += dragAmount.y
        val from = dragFrom.intValue
        // When no drag is active (dragFrom is -1), the offset still grows but no target is chosen.
        if (from < 0) return
        // Convert the accumulated vertical offset into a number of item slots
        val delta = (dragOffsetY.floatValue / itemH).roundToInt()
        // For example, itemH 60, offset -130 and from 4 give a delta of -2 and a target of 2,
        // clamped to the list's index range.
        dragTo.intValue = (from + delta).coerceIn(0, tracks.lastIndex)
    }
}
