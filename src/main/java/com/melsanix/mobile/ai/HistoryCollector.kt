/*
 * On each emitted session list, refreshes the view model's UI history from the store's summaries
 * rather than from the emitted list itself.
 */
package com.melsanix.mobile.ai

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HistoryCollector(
    private val viewModel: AiChatViewModel,
) : FlowCollector<List<AiChatSession>> {
    override suspend fun emit(value: List<AiChatSession>) {
        viewModel._ui.update { it.copy(history = viewModel.historyStore.summaries()) }
    }
}
