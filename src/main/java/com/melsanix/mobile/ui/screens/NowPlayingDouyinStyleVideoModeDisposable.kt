/*
 * Clears the keep-screen-on window flag when the effect is disposed; with no activity or window,
 * nothing happens.
 */
package com.melsanix.mobile.ui.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class NowPlayingDouyinStyleVideoModeDisposable(
    internal val activity: Activity?,
) : DisposableEffectResult {

    override fun dispose() {
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
