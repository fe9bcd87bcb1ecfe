/*
 * Wraps the chat view model as a no-argument callback that forwards to newChat.
 */
package com.melsanix.mobile.ui

internal class NewChat(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.newChat()
    }
}
