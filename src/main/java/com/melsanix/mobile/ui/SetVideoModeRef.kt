/*
 * Function object that forwards the audio/video mode flag to the view model.
 */
package com.melsanix.mobile.ui

/**
 * 切换音频/视频模式
 */
private class SetVideoModeRef(private val model: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        model.setVideoMode(p1)
    }
}
