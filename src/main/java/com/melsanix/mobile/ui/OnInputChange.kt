/*
 * Wraps the chat view model as a String callback that passes each new input value to
 * onInputChange.
 */
package com.melsanix.mobile.ui

internal class OnInputChange(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onInputChange(value)
    }
}
