package com.melsanix.mobile.ui

// TODO([screens A] Recommend, screens-a2) stub: the feed's segments, owned by the Recommend part.
enum class RecommendSegment { ForYou, Recent }
