/*
 * Labels the queue section: a blank or whitespace-only query keeps the plain queue label, and any
 * other query shows the match label.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class QueueSearchHeader(
    private val query: String,
) {
    @Composable
    public final fun invoke(`$this$item`: LazyItemScope) {
        QueueSectionLabel(if (query.trim().isEmpty()) "当前队列" else "队列内匹配")
    }
}
