/*
 * Adapts a span function over item values into the index-based form a lazy grid expects, by
 * looking up each item by its position.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanLookup(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside items throws IndexOutOfBoundsException.
        return span.invoke(scope, items[index])
    }
}
