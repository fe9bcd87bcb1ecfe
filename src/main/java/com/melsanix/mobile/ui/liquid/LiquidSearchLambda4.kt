/*
 * Holds the search screen's inputs as a (Composer, Int) -> Unit function object and, on each
 * invoke, forwards them with the received composer and int to LiquidSearchScreenContent.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.melsanix.mobile.ui.SearchUiState

class LiquidSearchLambda4(
    private val searchState: SearchUiState,
    private val onQueryChange: (String) -> Unit,
    private val onClear: () -> Unit,
    private val onSearch: (String) -> Unit,
    private val onItemClick: (SearchItem) -> Unit,
    private val onDismiss: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onAiSearch: () -> Unit,
    private val query: String,
    private val onRetry: () -> Unit,
    private val items: List<SearchItem>,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // The three changed values are fixed at construction and passed on unchanged every time,
        // while composer and force come from each caller.
        LiquidSearchScreenContent(searchState, onQueryChange, onClear, onSearch, onItemClick, onDismiss, onBack, onAiSearch, query, onRetry, items, modifier, changed, changed1, changed2, composer, force)
    }
}
