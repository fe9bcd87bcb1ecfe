package com.melsanix.mobile.ui.liquid

import androidx.compose.ui.graphics.vector.ImageVector

import com.melsanix.mobile.ui.navigation.RootTab

/**
 * Pairs one RootTab with its outlined icon, filled icon and label.
 */
private data class LiquidTab(
    val tab: RootTab,
    val outlined: ImageVector,
    val filled: ImageVector,
    val label: String,
)
