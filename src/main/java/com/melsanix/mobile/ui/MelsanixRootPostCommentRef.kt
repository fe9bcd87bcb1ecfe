/*
 * Wraps vm.postComment as a no-argument callback object that holds only the view model.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootPostCommentRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.postComment()
}
