/*
 * Carries one recommendation signal for a track: its type, timestamp, source, topic and author
 * keys, and the listening durations used to estimate repeats.
 */
package com.melsanix.mobile.domain

data class RecommendationEvent(
    val trackId: String,
    val bvid: String,
    val type: RecommendationEventType,
    val occurredAtMs: Long,
    val sourceId: String,
    val topicKeys: Set<String>,
    val authorKey: String?,
    val songKey: String = "",
    val listeningSessionId: String = "",
    val listenedMs: Long = 0L,
    val durationMs: Long = 0L,
    val foregroundMs: Long = 0L,
    val fromSearch: Boolean = false,
)
