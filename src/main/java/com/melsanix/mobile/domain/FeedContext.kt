package com.melsanix.mobile.domain

/** What the re-ranker knows about the listening session when it orders one batch. */
data class FeedContext(
    val limit: Int,
    val tasteMode: TasteMode = TasteMode.BALANCED,
    val musicOnly: Boolean = false,
    val isOpening: Boolean = false,
    val maxExploreRatio: Double = tasteMode.exploreRatio,
    val recentSeedSongKeys: List<Set<String>> = emptyList(),
    val recentTopicKeys: List<Set<String>> = emptyList(),
    val recentQueue: List<Track> = emptyList(),
    val upcomingQueue: List<Track> = emptyList(),
    val recentExploration: List<Boolean> = emptyList(),
    val recentSongKeys: Set<String> = emptySet(),
    val sessionSeenIds: Set<String> = emptySet(),
    val queueIds: Set<String> = emptySet(),
    val blockedIds: Set<String> = emptySet(),
    val blockedBvids: Set<String> = emptySet(),
    val blockedAuthorIds: Set<String> = emptySet(),
    val mutedAuthors: Set<String> = emptySet(),
    val mutedTopics: Set<String> = emptySet(),
    val blockedTitleKeys: Collection<String> = emptyList(),
    val realtimeTopicQuota: Map<String, Int> = emptyMap(),
)
