/*
 * Wraps the chat view model as a Uri callback that passes the picked video to sendVideo.
 */
package com.melsanix.mobile.ui

internal class SendVideo(private val viewModel: com.melsanix.mobile.ai.AiChatViewModel) : (android.net.Uri) -> Unit {
    override fun invoke(uri: android.net.Uri) {
        viewModel.sendVideo(uri)
    }
}
