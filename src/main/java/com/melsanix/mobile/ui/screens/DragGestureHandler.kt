/*
 * Adds long-press drag reordering to one row by wiring four handlers to the same three state
 * holders. A long press starts the drag at realIndex, and each move updates the target row.
 * Release calls onMove(from, to) if the row changed, while cancel only clears the state.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.melsanix.mobile.domain.Track

internal class DragGestureHandler(
    private val realIndex: Int,
    private val dragFrom: MutableIntState,
    private val dragTo: MutableIntState,
    private val dragOffsetY: MutableFloatState,
    private val onMove: (Int, Int) -> Unit,
    private val itemH: Float,
    private val tracks: List<Track>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = DragStartHandler(realIndex, dragFrom, dragTo, dragOffsetY),
            onDragEnd = DragEndHandler(onMove, dragFrom, dragTo, dragOffsetY),
            onDragCancel = DragCancelHandler(dragFrom, dragTo, dragOffsetY),
            onDrag = DragChangeHandler(itemH, tracks, dragOffsetY, dragFrom, dragTo),
        )
    }
}
