package com.melsanix.mobile.ui

/**
 * Forwards the video-mode toggle to the view model.
 */
internal class VideoModeSetter(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    /**
     * A class instance can be passed wherever a (Boolean) -> Unit callback is expected.
     */
    override fun invoke(enabled: Boolean) = viewModel.setVideoMode(enabled)
}
