/*
 * Lets the view model's gesture-mode setter be passed as a plain (VideoGestureMode) -> Unit
 * function.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.VideoGestureMode

internal class GestureModeSetter(private val viewModel: AppViewModel) : (VideoGestureMode) -> Unit {
    override fun invoke(mode: VideoGestureMode) = viewModel.setGestureMode(mode)
}
