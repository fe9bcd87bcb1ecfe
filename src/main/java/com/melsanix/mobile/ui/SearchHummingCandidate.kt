/*
 * Lets a SongCandidate handler be passed as a plain function value; each invocation forwards the
 * candidate unchanged to the chat view model's searchHummingCandidate.
 */
package com.melsanix.mobile.ui

internal class SearchHummingCandidate(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) :
    (com.melsanix.mobile.ai.SongCandidate) -> Unit {
    override fun invoke(candidate: com.melsanix.mobile.ai.SongCandidate) {
        viewModel.searchHummingCandidate(candidate)
    }
}
