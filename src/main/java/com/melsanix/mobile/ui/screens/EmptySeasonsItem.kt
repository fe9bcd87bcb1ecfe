/*
 * Renders the fixed text shown as a grid item when the UP has no collections or series, tinted
 * with the muted color given at construction.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 无合集/系列时的提示 */
internal class EmptySeasonsItem(
    private val muted: Color
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Text("该 UP 暂无合集/系列", modifier = Modifier.padding(20.dp), color = muted)
    }
}
