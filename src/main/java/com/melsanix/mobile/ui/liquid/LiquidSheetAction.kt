package com.melsanix.mobile.ui.liquid

/**
 * Liquid Glass 动作表单项。
 */
data class LiquidSheetAction(
    val title: String,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
