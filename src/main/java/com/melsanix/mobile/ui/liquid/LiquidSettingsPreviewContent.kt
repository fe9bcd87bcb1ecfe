/*
 * Draws the small canvas-theme preview from the wallpaper path held in the given theme settings.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.runtime.Composable
import com.melsanix.mobile.data.ThemeSettings

internal class LiquidSettingsPreviewContent(val settings: ThemeSettings) {

    @Composable
    operator fun invoke() {
        CanvasMiniPreview(settings.wallpaperPath)
    }
}
