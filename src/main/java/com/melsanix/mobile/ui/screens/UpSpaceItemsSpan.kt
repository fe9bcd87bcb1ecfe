/*
 * Adapts a per-track span function into an index-based one, passing the grid's span scope through
 * unchanged.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.melsanix.mobile.domain.Track

@Suppress("UNCHECKED_CAST")
private class UpSpaceItemsSpan(
    private val span: (LazyGridItemSpanScope, Track) -> GridItemSpan,
    private val items: List<Track>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must lie within items.
        return span(scope, items[index])
    }
}
