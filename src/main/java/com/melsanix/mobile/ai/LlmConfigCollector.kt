/*
 * Copies each emitted LLM config state into the view model's UI state and leaves the other UI
 * fields unchanged.
 */
package com.melsanix.mobile.ai

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LlmConfigCollector(
    private val viewModel: AiChatViewModel,
) : FlowCollector<LlmConfigState> {
    override suspend fun emit(value: LlmConfigState) {
        viewModel._ui.update { it.copy(llmConfig = value) }
    }
}
