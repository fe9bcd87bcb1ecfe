/*
 * Builds the Canvas settings screen as items of a LazyList. The public builder adds five items in
 * a fixed order: header, theme row, appearance and light/dark choices, the wallpaper and glass
 * sections, and the gesture mode choices. The wallpaper and glass sections come from the private
 * LiquidSettingsItem, which only passes each callback and the current settings on to its
 * sub-groups. Every choice is reported through a callback, and no state is kept here. The selected
 * appearance and gesture mode are marked by reading the values passed in.
 */
package com.melsanix.mobile.ui.liquid

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.LiquidAppearance
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.data.WallpaperMode
import com.melsanix.mobile.ui.theme.LiquidTokens

/**
 * Lays out the five labelled sections, wallpaper, colour, dim, blur and glass, in one column, each
 * inside its own InsetGroup. The pick launcher is handed to the wallpaper action group unchanged.
 */
@Composable
private fun LazyItemScope.LiquidSettingsItem(
    settings: ThemeSettings,
    tokens: LiquidTokens,
    onPinWallpaper: () -> Unit,
    onRollWallpaper: () -> Unit,
    onDownloadWallpaper: () -> Unit,
    onWallpaperMode: (WallpaperMode) -> Unit,
    onFollowWallpaperColor: (Boolean) -> Unit,
    onWallpaperDim: (Float) -> Unit,
    onWallpaperBlur: (Float) -> Unit,
    onGlassTint: (Float) -> Unit,
    pick: ManagedActivityResultLauncher<String, Uri?>,
) {
    // The 20dp horizontal padding matches the other list items, so all sections line up.
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
                    LiquidSectionLabel("壁纸")
                    InsetGroup {
                        WallpaperModeGroup(onWallpaperMode, onPinWallpaper, settings, tokens)
                    }

                    // The 10dp spacer separates two groups within the same wallpaper section,
                    // while each new labelled section below gets 16dp.
                    Spacer(Modifier.height(10.dp))
                    InsetGroup {
                        WallpaperActionGroup(onRollWallpaper, onDownloadWallpaper, pick, settings, tokens)
                    }

                    Spacer(Modifier.height(16.dp))
                    LiquidSectionLabel("配色")
                    InsetGroup {
                        FollowColorGroup(onFollowWallpaperColor, tokens, settings)
                    }

                    Spacer(Modifier.height(16.dp))
                    LiquidSectionLabel("压暗")
                    InsetGroup {
                        WallpaperDimGroup(settings, onWallpaperDim, tokens)
                    }

                    Spacer(Modifier.height(16.dp))
                    LiquidSectionLabel("模糊")
                    InsetGroup {
                        WallpaperBlurGroup(settings, onWallpaperBlur, tokens)
                    }

                    Spacer(Modifier.height(16.dp))
                    LiquidSectionLabel("玻璃")
                    InsetGroup {
                        // GlassTintGroup extends ColumnScope, so InsetGroup's content lambda has
                        // to supply that scope for this call to resolve.
                        GlassTintGroup(settings, onGlassTint, tokens)
                    }
    }
}

/** The Canvas settings list: header, theme cards, appearance, light/dark, wallpaper and glass, gesture mode. */
internal fun liquidSettingsListContent(
    settings: ThemeSettings,
    onBack: () -> Unit,
    onVisualTheme: (VisualTheme) -> Unit,
    onAppearance: (AppearanceMode) -> Unit,
    tokens: LiquidTokens,
    onLiquidAppearance: (LiquidAppearance) -> Unit,
    onGestureMode: (VideoGestureMode) -> Unit,
    onPinWallpaper: () -> Unit,
    onRollWallpaper: () -> Unit,
    onDownloadWallpaper: () -> Unit,
    pick: ManagedActivityResultLauncher<String, Uri?>,
    onWallpaperMode: (WallpaperMode) -> Unit,
    onFollowWallpaperColor: (Boolean) -> Unit,
    onWallpaperDim: (Float) -> Unit,
    onWallpaperBlur: (Float) -> Unit,
    onGlassTint: (Float) -> Unit,
    videoGestureMode: VideoGestureMode,
    scope: LazyListScope,
) = with(scope) {
    // The header's result is invoked with this item's LazyItemScope, and the theme row and
    // appearance column below are called the same way.
    item { LiquidSettingsHeaderItem(onBack)(this) }
    item { LiquidSettingsThemeRow(settings, onVisualTheme)(this) }
    item {
        Column(Modifier.padding(horizontal = 20.dp)) {
            LiquidSectionLabel("外观")
            InsetGroup { LiquidSettingsAppearanceColumn(onAppearance, settings, tokens)(this) }
            Spacer(Modifier.height(10.dp))
            InsetGroup {
                // One row is drawn per LiquidAppearance entry, in declaration order. Tapping a row
                // reports that mode, and the row matching settings.liquidAppearance shows an
                // accent-coloured dot.
                LiquidAppearance.entries.forEachIndexed { index, mode ->
                    LiquidNavRow(mode.label, { onLiquidAppearance(mode) }) {
                        if (settings.liquidAppearance == mode) Text("●", color = tokens.accent)
                    }
                    // The divider goes only between rows, so the last entry has none. With three
                    // entries, for example, rows 0 and 1 get a divider and row 2 does not.
                    if (index != LiquidAppearance.entries.lastIndex) InsetDivider.text()
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    // All wallpaper and glass sections share one lazy item, so they compose and scroll as a single
    // block.
    item {
        LiquidSettingsItem(
            settings, tokens, onPinWallpaper, onRollWallpaper, onDownloadWallpaper, onWallpaperMode,
            onFollowWallpaperColor, onWallpaperDim, onWallpaperBlur, onGlassTint, pick,
        )
    }
    item {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp)) {
            LiquidSectionLabel("短视频操作模式")
            InsetGroup {
                // The selected mode here is compared with the videoGestureMode argument, not with
                // settings. Unlike the appearance rows, these rows have no dividers between them.
                VideoGestureMode.entries.forEach { mode ->
                    LiquidNavRow(mode.label, { onGestureMode(mode) }) {
                        if (videoGestureMode == mode) Text("●", color = tokens.accent)
                    }
                }
            }
        }
    }
}
