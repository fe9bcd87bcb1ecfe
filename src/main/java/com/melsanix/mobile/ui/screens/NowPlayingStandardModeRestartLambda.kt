/*
 * Holds a fixed set of NowPlayingStandardMode arguments in read-only properties, so a
 * parameterless composable call can replay that screen with the same state, labels, sound effects
 * and callbacks.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melsanix.mobile.data.SoundFx
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.ui.PlayModeLabel

/**
 * Keeps the captured arguments and hands them, together with the composer
 * and the flags it is invoked with, to [nowPlayingStandardModeRestart].
 */
class NowPlayingStandardModeRestartLambda(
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
    val text1: String,
    val text2: String,
    val playModeLabel: PlayModeLabel,
    val action10: () -> Unit,
    val soundFx: SoundFx,
    val action11: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) {

    @Composable
    operator fun invoke() {
        // Arguments pass by position in NowPlayingStandardMode's parameter order. The action
        // fields all share the () -> Unit type, so reordering them compiles but connects the wrong
        // handlers.
        NowPlayingStandardMode(state, flag1, flag2, action1, action2, action3, action4, valueAction1, action5, action6, action7, action8, action9, text1, text2, playModeLabel, action10, soundFx, action11, modifier)
    }
}
