/*
 * Wraps the chat view model as a String callback that passes the session id to deleteSession.
 */
package com.melsanix.mobile.ui

internal class DeleteSession(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        viewModel.deleteSession(sessionId)
    }
}
