package com.melsanix.mobile.domain

/** 口味模式：控制探索比例、匹配容差、来源偏好 */
enum class TasteMode(
    val label: String,
    val hint: String,
    val exploreRatio: Double,
    val mismatchScale: Double,     // 不匹配程度的缩放系数
    val sourceQualityBias: Double, // 偏向高质量来源的加权
    val strictAnchor: Boolean,
) {
    FAMILIAR(
        label = "熟悉", hint = "以你验证过的口味为主，只留少量相邻曲风",
        exploreRatio = 0.08, mismatchScale = 1.35, sourceQualityBias = 0.15, strictAnchor = true
    ),
    BALANCED(
        label = "均衡", hint = "既有熟悉感，也留出发现位",
        exploreRatio = 0.25, mismatchScale = 1.0, sourceQualityBias = 0.0, strictAnchor = false
    ),
    FRESH(
        label = "新鲜", hint = "更多相邻曲风与陌生歌手",
        exploreRatio = 0.4, mismatchScale = 0.5, sourceQualityBias = -0.12, strictAnchor = false
    );
    companion object {
        /**
         * Null, unknown or differently cased names fall back to BALANCED. Matching uses the enum
         * constant name such as "FRESH", never the Chinese label.
         */
        fun of(name: String?): TasteMode = entries.firstOrNull { it.name == name } ?: BALANCED
    }
}
