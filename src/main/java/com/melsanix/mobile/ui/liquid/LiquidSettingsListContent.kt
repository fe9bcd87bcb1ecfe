/*
 * Packs every value and callback the theme settings list needs into one object. Because it
 * implements Function1<LazyListScope, Unit>, it can be passed wherever a LazyListScope receiver
 * function is expected. Calling it forwards all captured fields, in declaration order, to
 * liquidSettingsListContent, with the scope as the final argument.
 */
package com.melsanix.mobile.ui.liquid

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.LiquidAppearance
import com.melsanix.mobile.data.WallpaperMode
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.ui.theme.LiquidTokens

/** Content of the settings list; hands its captured values to [liquidSettingsListContent]. */
class LiquidSettingsListContent(
    val settings: ThemeSettings,
    val onBack: () -> Unit,
    val onVisualTheme: (VisualTheme) -> Unit,
    val onAppearance: (AppearanceMode) -> Unit,
    val tokens: LiquidTokens,
    val onChange5: (LiquidAppearance) -> Unit,
    val onChange6: (VideoGestureMode) -> Unit,
    val onPinCurrentWallpaper: () -> Unit,
    val onRollDailyWallpaper: () -> Unit,
    val onSaveWallpaper: () -> Unit,
    val launcher: ManagedActivityResultLauncher<String, Uri?>,
    val onChange11: (WallpaperMode) -> Unit,
    val onChange12: (Boolean) -> Unit,
    val onChange13: (Float) -> Unit,
    val onChange14: (Float) -> Unit,
    val onGlassTintChange: (Float) -> Unit,
    val videoGestureMode: VideoGestureMode,
) : Function1<LazyListScope, Unit> {

    /**
     * Argument order must match liquidSettingsListContent's parameters. Neighbouring values share
     * types, such as the Float callbacks onChange13, onChange14 and onGlassTintChange, or the
     * three no-argument wallpaper actions, so a swap still compiles but wires the wrong handler.
     */
    override fun invoke(scope: LazyListScope) = liquidSettingsListContent(
        settings, onBack, onVisualTheme, onAppearance, tokens, onChange5, onChange6, onPinCurrentWallpaper, onRollDailyWallpaper,
        onSaveWallpaper, launcher, onChange11, onChange12, onChange13, onChange14, onGlassTintChange, videoGestureMode, scope
    )
}
