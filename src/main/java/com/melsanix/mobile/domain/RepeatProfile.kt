/*
 * Holds one track's play counts for three nested windows.
 */
package com.melsanix.mobile.domain

/**
 * 单曲循环识别信号：某曲目在三档时间窗口内的重复次数。
 *
 * 三档时间窗口：
 * - 10 分钟
 * - 1 小时
 * - 24 小时
 */
data class RepeatProfile(
    val inTenMinutes: Int = 0,
    val inHour: Int = 0,
    val inDay: Int = 0,
) {
    /**
     * True once any window has a play.
     */
    val seen: Boolean get() = inDay > 0 || inHour > 0 || inTenMinutes > 0
}
