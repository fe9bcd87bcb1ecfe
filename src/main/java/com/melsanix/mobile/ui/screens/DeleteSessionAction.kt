/*
 * Binds one session summary to a delete callback, so calling it with no arguments deletes that
 * session by its id.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.ai.AiChatSessionSummary

internal class DeleteSessionAction(
    private val onDelete: (String) -> Unit,
    private val item: AiChatSessionSummary,
) : Function0<Unit> {
    public override fun invoke() {
        onDelete(item.id)
    }
}
