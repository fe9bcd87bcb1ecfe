/*
 * Composes a label inside a row, choosing one string while checking is true and another otherwise.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class UpdateScreenRetryLabel(
  private val checking: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    rowScope: RowScope,
  ) {
    val composer = currentComposer
    val changed = 0
    // changed is fixed at 0, so this test is false and the label always composes rather than
    // skipping.
    if ((changed and 0x11) == 0x10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1152832728, changed, -1, "com.melsanix.mobile.ui.screens.UpdateScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UpdateScreen.kt:382)")
      }
      Text(
        text = if (checking.value) "检查中…" else "重新检查",
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
