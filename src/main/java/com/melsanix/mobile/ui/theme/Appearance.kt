package com.melsanix.mobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.AppearanceMode

/**
 * Composition local carrying the current [AppearanceTokens]; read it with [appearanceTokens].
 */
internal val LocalAppearance: ProvidableCompositionLocal<AppearanceTokens> = staticCompositionLocalOf { AppearanceTokens() }

/** The current appearance tokens — shorthand for `LocalAppearance.current`. */
@Composable
internal fun appearanceTokens(): AppearanceTokens = LocalAppearance.current

/** Shapes and surface treatment of an [AppearanceMode]; the no-arg form is the line-sketch look. */
@Immutable
data class AppearanceTokens(
    val mode: AppearanceMode = AppearanceMode.LineSketch,
    val corner: Dp = 4.dp,
    val cardCorner: Dp = 6.dp,
    val dialogCorner: Dp = 8.dp,
    val pillCorner: Dp = 20.dp,
    val borderWidth: Dp = 1.dp,
    val fillAlpha: Float = 1f,
    val blurAmount: Dp = 0.dp,
) {
    companion object {
        fun forMode(mode: AppearanceMode): AppearanceTokens = when (mode) {
            AppearanceMode.LineSketch -> AppearanceTokens()
            AppearanceMode.SoftGlass -> AppearanceTokens(
                mode = mode,
                corner = 14.dp,
                cardCorner = 18.dp,
                dialogCorner = 22.dp,
                pillCorner = 28.dp,
                borderWidth = 0.5.dp,
                fillAlpha = 0.72f,
                blurAmount = 16.dp,
            )
        }
    }
}
