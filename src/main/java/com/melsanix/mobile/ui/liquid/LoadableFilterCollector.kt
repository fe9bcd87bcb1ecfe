package com.melsanix.mobile.ui.liquid

import com.melsanix.mobile.ui.SearchUiState

import kotlinx.coroutines.flow.FlowCollector

class LoadableFilterCollector(
    private val collector: FlowCollector<Boolean>,
    private val state: SearchUiState
) : FlowCollector<Boolean> {
    // Passes the value on only when more results exist and nothing is being loaded.
    override suspend fun emit(value: Boolean) {
        // A false value is also dropped. Only a true value, arriving while no search or page load
        // runs, triggers loading.
        if (value && state.hasMore && !state.loadingMore && !state.isSearching) {
            collector.emit(value)
        }
    }
}
