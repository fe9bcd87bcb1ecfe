/*
 * Draws one lazy-list header row with a large title at the start and, in one case, a tappable
 * accent label at the end. Both the title text and whether the label appears depend only on
 * whether replaceHintTitle is null; its contents are never displayed.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.ui.theme.LiquidTokens
import com.melsanix.mobile.ui.theme.LiquidType

internal class LiquidSearchLazyItem(
    private val replaceHintTitle: String?,
    private val onOpenAiSearch: (() -> Unit)?,
    private val tokens: LiquidTokens
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Bottom) {
            Text(
                text = if (replaceHintTitle != null) "换一首" else "搜索",
                style = LiquidType.largeTitle,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // The label needs both a callback and no replace hint; if either check fails, the row
            // holds only the title.
            if (onOpenAiSearch != null && replaceHintTitle == null) {
                // heightIn comes before clickable and padding, so the whole box of at least 44dp,
                // padding included, responds to taps.
                Text(
                    "AI 搜",
                    style = LiquidType.footnote,
                    color = tokens.accent,
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clickable(onClick = onOpenAiSearch)
                        .padding(horizontal = 8.dp, vertical = 12.dp),
                )
            }
        }
    }
}
