/*
 * Wraps the chat view model as a no-argument callback that forwards to togglePlaybackRecording.
 */
package com.melsanix.mobile.ui

internal class TogglePlaybackRecording(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.togglePlaybackRecording()
    }
}
