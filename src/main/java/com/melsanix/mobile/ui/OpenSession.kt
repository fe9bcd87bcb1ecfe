/*
 * Wraps the chat view model as a String callback that passes the session id to openSession.
 */
package com.melsanix.mobile.ui

internal class OpenSession(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        viewModel.openSession(sessionId)
    }
}
