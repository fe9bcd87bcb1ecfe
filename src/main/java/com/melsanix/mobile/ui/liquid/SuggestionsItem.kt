/*
 * Lists search suggestions as full-width tappable text rows, each at least 44dp tall. A tap first
 * clears input focus and then passes the suggestion string to onSuggestionClick. An empty
 * suggestions list leaves only the 16dp spacer.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.ui.SearchUiState
import com.melsanix.mobile.ui.theme.LiquidType

/**
 * 联想建议。
 * 点击某条时：清除输入焦点，并回调 onSuggestionClick。
 */
internal class SuggestionsItem(
    val state: SearchUiState,
    val focus: FocusManager,
    val onSuggestionClick: (String) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(16.dp))
        state.suggestions.forEach { s ->
            val body = LiquidType.body
            val onSurface = MaterialTheme.colorScheme.onSurface
            val modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
            // The handler is keyed on the focus manager, the callback and the text, so it is
            // recreated only when one of them changes.
            val onClick = remember(focus, onSuggestionClick, s) {
                {
                    // Focus is cleared before the callback runs, so the input has already lost
                    // focus when the click is handled.
                    focus.clearFocus()
                    onSuggestionClick(s)
                }
            }
            Text(
                text = s,
                color = onSurface,
                style = body,
                modifier = modifier
                    .clickable(onClick = onClick)
                    .padding(vertical = 11.dp),
            )
        }
    }
}
