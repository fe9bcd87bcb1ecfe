package com.melsanix.mobile.domain

/** A recall candidate with its score and the flags the re-ranker's rules read. */
data class ScoredTrack(
    val track: Track,
    val score: Double,
    val cooledDown: Boolean = false,
    val inInterestPool: Boolean = false,
    val adjacentInterest: Boolean = false,
    val explore: Boolean = false,
    val familiar: Boolean = false,
    val realtime: Boolean = false,
    val seedSongKeys: Set<String> = emptySet(),
    val topicKeys: Set<String> = emptySet(),
    val authorKey: String? = null,
)
