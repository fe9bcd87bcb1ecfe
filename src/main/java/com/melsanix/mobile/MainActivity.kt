package com.melsanix.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import com.melsanix.mobile.data.LiquidAppearance
import androidx.compose.foundation.layout.Box
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.ui.liquid.CanvasWallpaper
import com.melsanix.mobile.ui.MelsanixRoot
import com.melsanix.mobile.ui.theme.MelsanixTheme

/** The launcher activity: the themed root. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val settings by MelsanixApp.instance.themePrefs.flow.collectAsState(initial = ThemeSettings())
            // Movable, so switching between the Classic and Canvas themes (whose content sits at other places in
            // MelsanixTheme) keeps the root's state: its navigation and the screen shown.
            val root = remember {
                movableContentOf {
                    Box {
                        // The Canvas theme draws over its wallpaper; the root's scaffold is transparent there.
                        if (settings.visualTheme == VisualTheme.Canvas) CanvasWallpaper(settings)
                        MelsanixRoot()
                    }
                }
            }
            MelsanixTheme(
                theme = settings.visualTheme,
                mode = settings.appearance,
                colorTheme = settings.colorTheme,
                appearance = settings.liquidAppearance,
                intensity = settings.glassTint,
                seed = settings.wallpaperPath,
                minScale = settings.wallpaperDim,
                useAccent = settings.followWallpaperColor,
                darkTheme = when (settings.liquidAppearance) {
                    LiquidAppearance.FollowSystem -> isSystemInDarkTheme()
                    LiquidAppearance.Light -> false
                    LiquidAppearance.Dark -> true
                },
            ) {
                root()
            }
        }
    }
}
