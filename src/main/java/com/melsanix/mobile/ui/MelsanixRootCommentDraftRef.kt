/*
 * Forwards each comment text edit to vm.onCommentDraftChange as a (String) -> Unit callback.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootCommentDraftRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(text: String) = vm.onCommentDraftChange(text)
}
