package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.domain.PlaybackState

/**
 * Adapts FullscreenVideoScreen to a plain (Composer, Int) function. All arguments are captured at
 * construction, so showing new values needs a new instance.
 */
internal class FullscreenVideoScreenLambda1(
    private val state: PlaybackState,
    private val showControls: Boolean,
    private val isLocked: Boolean,
    private val title: String,
    private val gestureMode: VideoGestureMode,
    private val onBack: () -> Unit,
    private val onPlayPause: () -> Unit,
    private val onSeekBack: () -> Unit,
    private val onSeekForward: () -> Unit,
    private val onSetSpeed: (Float) -> Unit,
    private val onToggleControls: () -> Unit,
    private val onToggleLock: () -> Unit,
    private val onToggleFullscreen: () -> Unit,
    private val onSettings: () -> Unit,
    private val onShare: () -> Unit,
    private val onRetry: () -> Unit,
    private val onPrevious: () -> Unit,
    private val onNext: () -> Unit,
    private val onSeek: (Long) -> Unit,
    private val onHeartTap: () -> Unit,
    private val onDismiss: () -> Unit,
    private val modifier: Modifier,
) : Function2<Composer, Int, Unit> {
  /**
   * Forwards every captured argument unchanged. A parameter added to FullscreenVideoScreen must
   * also be added to the constructor and here, or it keeps its default.
   */
  private val content: @Composable () -> Unit = {
    FullscreenVideoScreen(
        state = state,
        showControls = showControls,
        isLocked = isLocked,
        title = title,
        gestureMode = gestureMode,
        onBack = onBack,
        onPlayPause = onPlayPause,
        onSeekBack = onSeekBack,
        onSeekForward = onSeekForward,
        onSetSpeed = onSetSpeed,
        onToggleControls = onToggleControls,
        onToggleLock = onToggleLock,
        onToggleFullscreen = onToggleFullscreen,
        onSettings = onSettings,
        onShare = onShare,
        onRetry = onRetry,
        onPrevious = onPrevious,
        onNext = onNext,
        onSeek = onSeek,
        onHeartTap = onHeartTap,
        onDismiss = onDismiss,
        modifier = modifier
    )
  }

  // A composable lambda compiles to a (Composer, Int) function, so it can be run with the given composer.
  @Suppress("UNCHECKED_CAST")
  override fun invoke(composer: Composer, changed: Int) {
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
  }
}
