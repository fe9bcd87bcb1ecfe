/*
 * Wraps the chat view model as a no-argument callback that forwards to openHistory.
 */
package com.melsanix.mobile.ui

internal class OpenHistory(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openHistory()
    }
}
