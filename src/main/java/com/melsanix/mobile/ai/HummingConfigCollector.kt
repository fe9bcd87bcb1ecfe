/*
 * On each humming config emission, sets the UI's hummingReady flag to whether that config reports
 * being configured.
 */
package com.melsanix.mobile.ai

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HummingConfigCollector(
    private val viewModel: AiChatViewModel,
) : FlowCollector<HummingConfigState> {
    override suspend fun emit(value: HummingConfigState) {
        viewModel._ui.update { it.copy(hummingReady = value.isConfigured) }
    }
}
