/*
 * Renders the footer under the search results: an optional status message, then a count line. The
 * count line appears only when there are results and a positive total.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.ui.SearchUiState
import com.melsanix.mobile.ui.theme.LiquidType

import kotlin.ranges.coerceAtLeast

internal class ResultsFooter(
    val state: SearchUiState,
) {

    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(14.dp))
        state.message?.let { msg ->
            val subhead = LiquidType.subhead
            Text(
                text = msg,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = subhead,
            )
            Spacer(Modifier.height(8.dp))
        }
        if (state.results.isNotEmpty() && state.total > 0) {
            // If 30 results are loaded, total is 30 and hasMore is false, the line reads "共 30 条".
            // If 20 of 50 are loaded, it reads "已显示 20 / 50". If total is 25 but 30 are loaded and
            // hasMore is still true, coerceAtLeast raises the shown total to 30.
            val s = if (!state.hasMore && state.results.size >= state.total) {
                "共 ${state.results.size} 条"
            } else {
                "已显示 ${state.results.size} / ${state.total.coerceAtLeast(state.results.size)}"
            }
            val footnote = LiquidType.footnote
            Text(
                text = s,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = footnote,
            )
            Spacer(Modifier.height(4.dp))
        }
    }
}
