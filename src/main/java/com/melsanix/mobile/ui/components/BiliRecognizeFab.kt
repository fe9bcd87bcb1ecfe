/*
 * Draws a draggable side handle that expands into a pill holding an identify button and a close
 * icon. The vertical position is applied from offsetY as a whole-pixel offset. TouchDragHandler
 * receives the expanded flag, both callbacks and a remembered counter, and turns touches into
 * expand requests and offset deltas. The caller owns both expanded and offsetY, so the handle
 * moves or opens only when those deltas and requests are fed back into the parameters.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.melsanix.mobile.ui.BiliRecognizeUiState

/**
 * B站识别 FAB（带拖拽交互）
 */
@Composable
fun BiliRecognizeFab(
    expanded: Boolean,
    state: BiliRecognizeUiState,
    onClick: () -> Unit,
    enabled: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    offsetY: Float,
    onOffsetYDelta: (Float) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Survives recomposition, so every handler instance bumps one shared counter.
    val touchGen = remember { mutableStateOf(0) }
    // Keyed on expanded because the handler copies it; a change restarts the gesture loop with the
    // new value.
    Box(
        modifier = modifier.offset { IntOffset(0, offsetY.roundToInt()) }.pointerInput(
            expanded,
            TouchDragHandler(expanded, onExpandedChange, onOffsetYDelta, touchGen),
        ),
    ) {
        val colors = MaterialTheme.colorScheme
        // Collapsed shows a thin bar; expanded shows the pill.
        if (expanded) {
            // RoundedCornerShape(50) means 50 percent corners, which gives a full pill whatever
            // the row's size.
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(colors.primaryContainer).padding(start = 4.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label follows state.loading, but the enabled flag comes in separately, so
                // loading alone does not disable the button.
                TextButton(onClick = onClick, enabled = enabled) { Text(if (state.loading) "识别中…" else "识别 BGM") }
                // Closing goes through onDismiss rather than onExpandedChange(false), so the
                // caller decides what dismissal does.
                Icon(Icons.Default.Close, "收起", Modifier.size(18.dp).clickable(onClick = onDismiss), tint = colors.onPrimaryContainer)
            }
        } else {
            // The collapsed bar is 10 by 48 dp. A tap asks to expand, while drags are handled by
            // the pointerInput on the outer Box.
            Box(Modifier.size(10.dp, 48.dp).clip(RoundedCornerShape(5.dp)).background(colors.primary).clickable { onExpandedChange(true) })
        }
    }
}
