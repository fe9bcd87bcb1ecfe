/*
 * Shows a one-line placeholder for a queue list that has no rows to show.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EmptyQueueMessage(
    private val query: String,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // A blank or whitespace-only query shows "the queue is empty". Any other query shows "no
        // matches in the queue".
        Text(
            text = if (query.trim().isEmpty()) "队列是空的" else "队列里没有匹配",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
