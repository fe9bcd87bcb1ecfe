package com.melsanix.mobile.ui

/** The two lists of the Recommend screen: the built feed and the recent plays. */
enum class RecommendSegment(val label: String) {
    ForYou("为你推荐"),
    Recent("最近播放"),
}
