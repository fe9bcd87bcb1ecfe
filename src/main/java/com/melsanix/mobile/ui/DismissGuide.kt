/*
 * Wraps the chat view model as a no-argument callback that forwards to dismissGuide.
 */
package com.melsanix.mobile.ui

internal class DismissGuide(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissGuide()
    }
}
