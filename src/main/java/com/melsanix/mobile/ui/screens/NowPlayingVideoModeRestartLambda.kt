/*
 * Holds a fixed set of NowPlayingVideoMode arguments in read-only properties, so a parameterless
 * composable call can replay the video-mode screen with them. These include the gesture mode, two
 * Float callbacks and three text values.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.domain.PlaybackState

/**
 * Keeps the captured arguments and hands them, together with the composer
 * and the flags it is invoked with, to [nowPlayingVideoModeRestart].
 */
class NowPlayingVideoModeRestartLambda(
    val state: PlaybackState,
    val flag1: Boolean,
    val flag2: Boolean,
    val gestureMode: VideoGestureMode,
    val action1: () -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val valueAction1: (Float) -> Unit,
    val action5: () -> Unit,
    val action6: () -> Unit,
    val action7: () -> Unit,
    val action8: () -> Unit,
    val action9: () -> Unit,
    val action10: () -> Unit,
    val action11: () -> Unit,
    val action12: () -> Unit,
    val action13: () -> Unit,
    val action14: () -> Unit,
    val text1: String,
    val text2: String,
    val action15: () -> Unit,
    val valueAction2: (Float) -> Unit,
    val action16: () -> Unit,
    val action17: () -> Unit,
    val action18: () -> Unit,
    val text3: String,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) {

    /**
     * Callable only from a composition; the stored values never change, so a changed state needs a
     * new instance.
     */
    @Composable
    operator fun invoke() {
        // Arguments go by position in NowPlayingVideoMode's order, with gestureMode fourth.
        // Swapping same-typed actions or the two Float callbacks would compile but send events to
        // the wrong handler.
        NowPlayingVideoMode(state, flag1, flag2, gestureMode, action1, action2, action3, action4, valueAction1, action5, action6, action7, action8, action9, action10, action11, action12, action13, action14, text1, text2, action15, valueAction2, action16, action17, action18, text3, modifier)
    }
}
