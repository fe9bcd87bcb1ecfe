package com.melsanix.mobile.ui.components

import androidx.compose.foundation.layout.Box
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
        modifier = modifier.pointerInput(
            expanded,
            TouchDragHandler(expanded, onExpandedChange, onOffsetYDelta, touchGen),
        ),
    )
}
