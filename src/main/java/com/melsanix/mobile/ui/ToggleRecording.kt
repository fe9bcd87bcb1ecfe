/*
 * Wraps the chat view model as a no-argument callback that forwards to toggleRecording.
 */
package com.melsanix.mobile.ui

internal class ToggleRecording(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleRecording()
    }
}
