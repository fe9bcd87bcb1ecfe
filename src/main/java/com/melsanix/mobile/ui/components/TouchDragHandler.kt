/*
 * Turns vertical drags into callbacks: each drag step bumps the shared touch counter, asks to
 * expand when built collapsed, then forwards the step's vertical delta.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TouchDragHandler(
	private val expanded: Boolean,
	private val onExpandedChange: (Boolean) -> Unit,
	private val onOffsetYDelta: (Float) -> Unit,
	private val touchGen: MutableState<Int>,
) : PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke() {
		detectVerticalDragGestures { _, dragAmount ->
			// 每次拖动递增触摸计数；未展开时先展开，再上报纵向偏移
			touchGen.value = touchGen.value + 1
			// expanded is fixed when the handler is built, so until it is recreated, every drag
			// step calls onExpandedChange(true) again.
			if (!expanded) {
				onExpandedChange(true)
			}
			// dragAmount is this step's change in pixels, positive downward.
			onOffsetYDelta(dragAmount)
		}
	}
}
