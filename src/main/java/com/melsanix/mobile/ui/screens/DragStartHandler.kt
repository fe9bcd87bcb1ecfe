/*
 * Starts a drag at this row by setting both source and target to realIndex and the offset to zero,
 * so a release without movement reports no move.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

internal class DragStartHandler(
    private val realIndex: Int,
    private val dragFrom: MutableIntState,
    private val dragTo: MutableIntState,
    private val dragOffsetY: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        dragFrom.intValue = realIndex
        dragTo.intValue = realIndex
        dragOffsetY.floatValue = 0f
    }
}
