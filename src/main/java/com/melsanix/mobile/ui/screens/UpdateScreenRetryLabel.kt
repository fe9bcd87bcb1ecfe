package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class UpdateScreenRetryLabel(
  private val checking: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
      // Reading checking.value here makes the label recompose whenever the flag flips.
      Text(
        text = if (checking.value) "检查中…" else "重新检查",
      )
  }
}
