/*
 * Stores the settings screen's arguments together with its modifier, two change bitmasks and a
 * default mask, and exposes them as a Function2<Composer, Int, Unit>. When invoked with a composer
 * and a flags value, it passes every stored value to restartLiquidSettingsScreen, followed by
 * those two.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VideoGestureMode

/** Recomposes the settings screen with the arguments it was first called with. */
class LiquidSettingsScreenRecompose(
    val settings: ThemeSettings,
    val videoGestureMode: VideoGestureMode,
    val onAction2: () -> Unit,
    val onChange3: Function1<*, Unit>,
    val onChange4: Function1<*, Unit>,
    val onChange5: Function1<*, Unit>,
    val onChange6: Function1<*, Unit>,
    val onChange7: Function1<*, Unit>,
    val onChange8: Function1<*, Unit>,
    val onChange9: Function1<*, Unit>,
    val onAction10: () -> Unit,
    val onChange11: Function1<*, Unit>,
    val onChange12: Function1<*, Unit>,
    val onChange13: Function1<*, Unit>,
    val onChange14: Function1<*, Unit>,
    val onAction15: () -> Unit,
    val onAction16: () -> Unit,
    val onAction17: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaultMask: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * The callbacks are star-projected Function1<*, Unit>, so their argument types are not checked
     * here. They are only passed along, and their positions must line up with
     * restartLiquidSettingsScreen's parameter list.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = restartLiquidSettingsScreen(
        settings, videoGestureMode, onAction2, onChange3, onChange4, onChange5, onChange6, onChange7, onChange8,
        onChange9, onAction10, onChange11, onChange12, onChange13, onChange14, onAction15, onAction16, onAction17,
        modifier, changed, changed1, defaultMask, composer, changedFlags
    )
}
