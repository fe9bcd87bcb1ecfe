package com.melsanix.mobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Composition local carrying the current [AppearanceTokens]; read it with [appearanceTokens].
 */
internal val LocalAppearance: ProvidableCompositionLocal<AppearanceTokens> = staticCompositionLocalOf { AppearanceTokens() }

/** The current appearance tokens — shorthand for `LocalAppearance.current`. */
@Composable
internal fun appearanceTokens(): AppearanceTokens = LocalAppearance.current
