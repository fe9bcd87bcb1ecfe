package com.melsanix.mobile.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.ColorTheme
import com.melsanix.mobile.data.LiquidAppearance
import com.melsanix.mobile.data.VisualTheme

@Composable
fun MelsanixTheme(
    theme: VisualTheme = VisualTheme.Classic,
    mode: AppearanceMode = AppearanceMode.LineSketch,
    colorTheme: ColorTheme = ColorTheme.LineSketchMono,
    appearance: LiquidAppearance = LiquidAppearance.FollowSystem,
    intensity: Float = 0.42f,
    seed: String? = null,
    // Only the Canvas theme reads this: it is floored by the palette's
    // minimum and 0.52 before it reaches the liquid tokens.
    // No-op on the Classic appearance/theme.
    minScale: Float = 0.55f,
    // Color depth. Only the Canvas theme reads it.
    depth: Float = 0f,
    // Extra tint. Only the Canvas theme reads it.
    tint: Long = 0L,
    // Whether the accent follows the seeded palette's accent. Only the Canvas
    // theme reads it (false = soft gold).
    useAccent: Boolean = true,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The Canvas theme derives its palette and liquid tokens from the seed.
    if (theme == VisualTheme.Canvas) {
        // Keyed on tint as well as seed, so a tint change re-extracts the palette even though
        // extraction reads only the seed.
        val palette = remember(seed, tint) { extractCanvasPalette(seed) }
        val paper = canvasPaper
        val accent = if (useAccent) palette.accent else CanvasGoldSoft
        // The scale floor works out as: minScale 0.55 with a palette minimum of 0.6 gives 0.6, and
        // minScale 0.3 with a minimum of 0.4 gives 0.52.
        val liquid = LiquidTokens.of(
            intensity, true, seed,
            maxOf(minScale, palette.minDim).coerceAtLeast(0.52f),
            depth, tint, accent,
        )
        // Ask for light system bar icons so the status glyphs read on the
        // dark canvas.
        val view = LocalView.current
        // Preview tools render in edit mode with no real window, so the bar change is skipped
        // there.
        if (!view.isInEditMode) {
            // SideEffect runs after each successful composition, so the light-icon setting is
            // reapplied on every recomposition.
            SideEffect {
                // If the view's context is not an Activity, the bars are left as they are.
                val window = (view.context as? Activity)?.window ?: return@SideEffect
                WindowInsetsControllerCompat(window, view).apply {
                    isAppearanceLightStatusBars = false
                    isAppearanceLightNavigationBars = false
                }
            }
        }
        CompositionLocalProvider(
            LocalVisualTheme provides VisualTheme.Canvas,
            LocalLiquidTokens provides liquid,
            // Glass surfaces whose fill alpha is kept between 0.22 and 0.38.
            LocalAppearance provides AppearanceTokens(
                mode = AppearanceMode.SoftGlass,
                corner = 12.dp,
                cardCorner = 12.dp,
                dialogCorner = 12.dp,
                pillCorner = 28.dp,
                borderWidth = 0.6f.dp,
                fillAlpha = liquid.fillAlpha.coerceIn(0.22f, 0.38f),
                blurAmount = 0.dp,
            ),
            // Default content color is the canvas paper tone, so icons and any
            // Text without an explicit color read on the dark canvas.
            LocalContentColor provides paper,
        ) {
            MaterialTheme(
                colorScheme = liquidColorScheme(true, accent, paper),
                typography = LiquidTypography,
                content = content,
            )
        }
        // Canvas never falls through to the Classic setup. mode, colorTheme and darkTheme are
        // unused on this path, and the color scheme is always built dark.
        return
    }

    // Appearance tokens shape the surfaces
    val appearanceTokens = AppearanceTokens.forMode(mode)

    val baseScheme = colorSchemeFor(colorTheme, darkTheme)
    CompositionLocalProvider(
        LocalVisualTheme provides VisualTheme.Classic,
        LocalAppearance provides appearanceTokens,
    ) {
        MaterialTheme(
            colorScheme = baseScheme,
            typography = MelsanixTypography,
            content = content,
        )
    }
}
