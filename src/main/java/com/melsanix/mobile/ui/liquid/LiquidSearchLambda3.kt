/*
 * Holds fixed search-list inputs as a (LazyListScope) -> Unit function object, so a lazy list can
 * take it as its content builder; each call forwards every stored value, plus the received scope,
 * to LiquidSearchLazyList.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.melsanix.mobile.ui.SearchUiState
import com.melsanix.mobile.ui.theme.LiquidTokens

class LiquidSearchLambda3(
    private val query: String,
    private val hasMore: Boolean,
    private val isLoading: Boolean,
    private val items: List<Any>,
    private val searchState: SearchUiState,
    private val onLoadMore: () -> Unit,
    private val tokens: LiquidTokens,
    private val onClear: () -> Unit,
    private val onQueryChange: (String) -> Unit,
    private val focusManager: FocusManager,
    private val onSearch: () -> Unit,
    private val expanded: MutableState<Boolean>,
    private val onSelect: (String) -> Unit,
    private val onAction: (Action) -> Unit,
    private val onRetry: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Arguments go strictly by position, and onLoadMore, onClear, onSearch and onRetry all
        // have type () -> Unit, so swapping two of them would still compile.
        LiquidSearchLazyList(query, hasMore, isLoading, items, searchState, onLoadMore, tokens, onClear, onQueryChange, focusManager, onSearch, expanded, onSelect, onAction, onRetry, scope)
    }
}
