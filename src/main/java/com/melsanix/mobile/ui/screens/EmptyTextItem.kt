/*
 * A composable placeholder that shows a fixed message in the caller's muted colour, padded 20 dp
 * on every side.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun EmptyTextItem(
    muted: Color,
) {
    Text("合集暂无内容", color = muted, modifier = Modifier.padding(20.dp))
}
