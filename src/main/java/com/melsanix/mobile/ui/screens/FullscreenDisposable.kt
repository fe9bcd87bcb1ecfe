/*
 * Undoes fullscreen playback settings when a Compose DisposableEffect leaves: it resets speed to
 * 1x through the callback, restores the saved orientation, clears keep-screen-on and shows the
 * system bars again.
 */
package com.melsanix.mobile.ui.screens

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * FullscreenVideoScreen 退出时的清理：恢复倍速、屏幕方向、常亮标志和系统栏。
 */
class FullscreenDisposable(
    private val onSetSpeed: (Float) -> Unit,
    private val activity: Activity?,
    private val prevOrientation: Int,
    private val view: View
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        onSetSpeed(1f)
        activity?.requestedOrientation = prevOrientation
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // With no activity or window it returns here, so the speed reset above still runs.
        val window = activity?.window ?: return
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, view)
            .show(WindowInsetsCompat.Type.systemBars())
    }
}
