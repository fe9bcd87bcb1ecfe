package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Keeps pointerDown in sync with whether any pointer is currently pressed, observing the final pass.
internal suspend fun AwaitPointerEventScope.awaitPointerDown(pointerDown: MutableState<Boolean>) {
    // Loops until the enclosing pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        // With several fingers down, this stays true until the last one lifts.
        pointerDown.value = event.changes.any { it.pressed }
    }
}
