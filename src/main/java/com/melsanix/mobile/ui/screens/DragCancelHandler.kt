/*
 * Clears the shared drag state when a long-press drag is cancelled, so no row stays marked as
 * dragged and no move is reported.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class DragCancelHandler(
    private val dragFrom: MutableIntState,
    private val dragTo: MutableIntState,
    private val dragOffsetY: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        dragFrom.intValue = -1
        dragTo.intValue = -1
        dragOffsetY.floatValue = 0f
    }
}
