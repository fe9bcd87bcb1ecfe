package com.melsanix.mobile.ui.liquid

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState

/** The backdrop glass surfaces blur; null outside the Canvas theme. */
val localHazeState = compositionLocalOf<HazeState?> { null }

/** Bottom padding content keeps clear of the floating liquid chrome. */
val LocalLiquidChromeBottom = compositionLocalOf<Dp> { 0.dp }
