/*
 * Shows the greeting row of a lazy list: the greeting text from the UI state next to an avatar.
 * Tapping the avatar calls onOpenMe. The liquid flag switches the bottom padding (18 or 14 dp) and
 * picks the text style: the LiquidType large title or the Material display style.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.HomeUiState
import com.melsanix.mobile.ui.theme.LiquidType

internal class HomeScreenGreetingItem(
    private val liquid: Boolean,
    private val state: HomeUiState,
    private val onOpenMe: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = if (liquid) 18.dp else 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight 1f, the text gets only the width left after the 12 dp spacer and the
            // avatar. A long greeting wraps to two lines and then ends in an ellipsis, so it never
            // pushes the avatar off the row.
            Text(
                text = state.greeting,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = if (liquid) LiquidType.largeTitle else MaterialTheme.typography.displayLarge,
            )
            Spacer(Modifier.width(12.dp))
            HomeAvatar(avatarUrl = state.avatarUrl, onClick = onOpenMe)
        }
    }
}
