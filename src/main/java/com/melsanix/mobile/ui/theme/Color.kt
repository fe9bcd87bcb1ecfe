package com.melsanix.mobile.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** The warm paper tone text and icons take on the Canvas theme. */
val canvasPaper = Color(0xFFF3EEE4)

/** The Canvas accent when it does not follow the wallpaper. */
val CanvasGoldSoft = Color(0xFFE8D5B5)

/** Canvas colours: the wallpaper shows through, so backgrounds stay clear and text is [paper]. */
internal fun liquidColorScheme(dark: Boolean, accent: Color, paper: Color): ColorScheme {
    val ink = Color(0xFF111114)
    val text = if (dark) paper else ink
    return (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = accent,
        onPrimary = ink,
        secondary = accent,
        onSecondary = ink,
        background = Color.Transparent,
        onBackground = text,
        surface = if (dark) Color(0xFF1A1A1E) else paper,
        onSurface = text,
        surfaceVariant = text.copy(alpha = 0.12f),
        onSurfaceVariant = text.copy(alpha = 0.68f),
        outline = text.copy(alpha = 0.24f),
        outlineVariant = text.copy(alpha = 0.12f),
    )
}
