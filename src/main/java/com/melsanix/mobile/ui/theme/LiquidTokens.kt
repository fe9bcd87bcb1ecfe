package com.melsanix.mobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** What the liquid (Canvas) surfaces draw with; built by [MelsanixTheme] through [of]. */
@Immutable
data class LiquidTokens(
    val accent: Color,
    val fillAlpha: Float,
    val cornerNowPlaying: Dp,
) {
    companion object {
        /**
         * [intensity] is the glass tint (0 clear .. 1 tinted), [scale] the wallpaper dim under the glass,
         * [depth] the colour depth and [tint] an extra ARGB colour (0 = none) mixed into the accent.
         */
        fun of(
            intensity: Float,
            dark: Boolean,
            seed: String?,
            scale: Float,
            depth: Float,
            tint: Long,
            accent: Color,
        ): LiquidTokens {
            // Glass over a dimmer backdrop needs less fill; light glass and a bare canvas need more.
            var fill = 0.12f + intensity.coerceIn(0f, 1f) * 0.36f + depth.coerceIn(0f, 1f) * 0.12f
            fill *= 1.3f - scale.coerceIn(0f, 1f) * 0.5f
            if (!dark) fill += 0.08f
            if (seed == null) fill += 0.08f
            return LiquidTokens(
                accent = if (tint == 0L) accent else lerp(accent, Color(tint), 0.35f),
                fillAlpha = fill.coerceIn(0.08f, 0.72f),
                cornerNowPlaying = 28.dp,
            )
        }
    }
}

val LocalLiquidTokens = staticCompositionLocalOf {
    LiquidTokens.of(0.42f, true, null, 0.55f, 0f, 0L, CanvasGoldSoft)
}

/** The current liquid tokens — shorthand for `LocalLiquidTokens.current`. */
@Composable
fun liquidTokens(): LiquidTokens = LocalLiquidTokens.current

/** Heights of the floating liquid chrome (tab bar, and the mini player above it), without system insets. */
object LiquidChromeMetrics {
    internal val tabBar = 64.dp
    internal val tabBarMargin = 12.dp
    private val miniPlayer = 56.dp
    private val miniGap = 8.dp

    /** Room content keeps below its last row beyond the chrome itself. */
    val contentExtra: Dp = 16.dp

    fun contentBottom(showMini: Boolean): Dp =
        tabBar + tabBarMargin + contentExtra + if (showMini) miniPlayer + miniGap else 0.dp
}
