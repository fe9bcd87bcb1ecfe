/*
 * State of the Recommend screen: the ForYou feed and recent plays, the user's likes and
 * dismissals, and the taste settings, with musicTopicLabels mapping topic keys to the words shown
 * and searched.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.TasteMode
import com.melsanix.mobile.domain.Track

/**
 * segment chooses which list shows, tracks for ForYou and recent for Recent, as the two
 * RecommendSegment values divide the screen.
 */
data class RecommendUiState(
    val sourceLabel: String? = null,
    val sourceId: String? = null,
    val likedIds: Set<String> = emptySet(),
    val notInterestedIds: Set<String> = emptySet(),
    val segment: RecommendSegment = RecommendSegment.ForYou,
    val tracks: List<Track> = emptyList(),
    val recent: List<Track> = emptyList(),
    val isLoading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val biliLoggedIn: Boolean = false,
    val channelsOpen: Boolean = false,
    val tasteMode: TasteMode = TasteMode.BALANCED,
    val tasteTopics: Set<String> = emptySet(),
)

/** Genre topic keys (ContentProfileParser's) with the word shown on the taste chips and searched by recall. */
val musicTopicLabels: Map<String, String> = linkedMapOf(
    "pop" to "流行", "rock" to "摇滚", "folk" to "民谣", "electronic" to "电音", "hiphop" to "说唱",
    "rnb" to "R&B", "jazz" to "爵士", "classical" to "古典", "anime" to "动漫", "guofeng" to "古风",
    "instrumental" to "纯音乐", "ballad" to "抒情",
)
