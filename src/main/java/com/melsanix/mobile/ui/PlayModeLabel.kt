/*
 * Pairs each of the three play modes with its display label.
 */
package com.melsanix.mobile.ui

enum class PlayModeLabel(val label: String) {
    LOOP("顺序循环"),
    SHUFFLE("随机"),
    SINGLE("单曲循环"),
}
