/*
 * Wraps the chat view model as a String callback that passes the chosen profile to
 * setActiveProfile.
 */
package com.melsanix.mobile.ui

internal class SetActiveProfile(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setActiveProfile(value)
    }
}
