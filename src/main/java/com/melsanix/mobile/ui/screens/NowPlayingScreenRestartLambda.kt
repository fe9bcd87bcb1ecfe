/*
 * Captures every NowPlayingScreen argument in read-only properties, so a parameterless composable
 * call can replay NowPlayingScreen with the same values each time. Each instance is a fixed
 * snapshot, so new state or callbacks need a new instance.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melsanix.mobile.data.SoundFx
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.ui.PlayModeLabel

/**
 * Keeps the captured screen arguments and hands them, together with the composer
 * and the flags it is invoked with, to [nowPlayingScreenRestart].
 */
class NowPlayingScreenRestartLambda(
    val state: PlaybackState,
    val flag1: Boolean,
    val flag2: Boolean,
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
    val action15: () -> Unit,
    val text1: String,
    val text2: String,
    val playModeLabel: PlayModeLabel,
    val action16: () -> Unit,
    val soundFx: SoundFx,
    val action17: () -> Unit,
    val flag3: Boolean,
    val gestureMode: VideoGestureMode,
    val action18: () -> Unit,
    val valueAction2: (Float) -> Unit,
    val action19: () -> Unit,
    val action20: () -> Unit,
    val action21: () -> Unit,
    val text3: String,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val defaults: Int,
    val defaults1: Int,
) {

    /**
     * Must run inside a composition because it calls a composable; each call replays
     * NowPlayingScreen with the stored values.
     */
    @Composable
    operator fun invoke() {
        // Arguments pass by position in NowPlayingScreen's parameter order, from state to
        // modifier. Many fields share the () -> Unit type, so swapping a pair would still compile
        // but wire in the wrong callback.
        NowPlayingScreen(state, flag1, flag2, action1, action2, action3, action4, valueAction1, action5, action6, action7, action8, action9, action10, action11, action12, action13, action14, action15, text1, text2, playModeLabel, action16, soundFx, action17, flag3, gestureMode, action18, valueAction2, action19, action20, action21, text3, modifier)
    }
}
