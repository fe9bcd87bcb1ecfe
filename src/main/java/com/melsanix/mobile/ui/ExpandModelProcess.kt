/*
 * Wraps the chat view model as a no-argument callback that forwards to expandModelProcess.
 */
package com.melsanix.mobile.ui

internal class ExpandModelProcess(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.expandModelProcess()
    }
}
