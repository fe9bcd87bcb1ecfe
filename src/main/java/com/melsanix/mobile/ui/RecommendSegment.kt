package com.melsanix.mobile.ui

<<<<<<< HEAD
/** The two lists of the Recommend screen: the built feed and the recent plays. */
enum class RecommendSegment(val label: String) {
    ForYou("为你推荐"),
    Recent("最近播放"),
}
=======
// TODO([screens A] Recommend, screens-a2) stub: the feed's segments, owned by the Recommend part.
enum class RecommendSegment { ForYou, Recent }
>>>>>>> screens-a1
