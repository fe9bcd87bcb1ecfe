/*
 * Renders a plain text message as a lazy-list item, padded and drawn in the theme's muted
 * on-surface-variant colour.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class QueueMessageItem(
    private val msg: String,
) {
    @Composable
    public final fun invoke(`$this$item`: LazyItemScope) {
        Text(
            text = msg,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
