/*
 * Filters a Boolean flow for load-more triggers: each collect wraps the downstream collector in
 * LoadableFilterCollector, which checks against the state given here.
 */
package com.melsanix.mobile.ui.liquid

import com.melsanix.mobile.ui.SearchUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LoadableFilterFlow(
    private val source: Flow<Boolean>,
    private val state: SearchUiState
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) { source.collect(LoadableFilterCollector(collector, state)) }
}
