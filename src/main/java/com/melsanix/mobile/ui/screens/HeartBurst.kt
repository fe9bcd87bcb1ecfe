package com.melsanix.mobile.ui.screens

/** FullscreenVideoScreen 中单个心形气泡的状态。 */
internal data class HeartBurst(
    val id: Long,
    val x: Float,
    val y: Float,
    val scale: Float,
    val delayMs: Long
)
