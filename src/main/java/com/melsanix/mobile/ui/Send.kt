/*
 * Wraps the chat view model as a no-argument callback that forwards to send.
 */
package com.melsanix.mobile.ui

internal class Send(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.send()
    }
}
