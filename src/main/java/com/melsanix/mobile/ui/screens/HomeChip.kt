/*
 * Lists the home category chips, each with its display label.
 */
package com.melsanix.mobile.ui.screens

/** 首页分类 chip 值。 */
internal enum class HomeChip(val label: String) {
    All("全部"), Library("音乐库"), Bili("B站"), Recent("最近")
}
