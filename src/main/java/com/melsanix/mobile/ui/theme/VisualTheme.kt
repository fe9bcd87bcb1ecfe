package com.melsanix.mobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.melsanix.mobile.data.VisualTheme

/**
 * The app's visual-theme identity, provided by [MelsanixTheme]:
 *
 *  - [VisualTheme.Classic] — the UI drawn with the user's color theme.
 *  - [VisualTheme.Canvas]  — the liquid theme with a palette extracted from the seed.
 */
val LocalVisualTheme = staticCompositionLocalOf { VisualTheme.Classic }

/** True for themes drawn as a liquid field. */
@Composable
fun isLiquidTheme(): Boolean = LocalVisualTheme.current == VisualTheme.Canvas
