/*
 * Renders a grid item that reports the screen's error, or a fixed no-works message when there is
 * none, in the muted color.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.UpSpaceUiState

/** 错误或暂无作品 */
internal class EmptyWorksItem(
    private val state: UpSpaceUiState,
    private val muted: Color
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // A non-null state.error always takes precedence over the fallback text.
        Text(state.error ?: "暂无作品", modifier = Modifier.padding(20.dp), color = muted)
    }
}
