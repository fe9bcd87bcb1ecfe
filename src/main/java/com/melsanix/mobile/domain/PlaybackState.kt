/*
 * Immutable snapshot of the player that screens render; the defaults describe nothing loaded.
 */
package com.melsanix.mobile.domain

data class PlaybackState(
    val current: Track? = null,
    val queue: List<Track> = emptyList(),
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isLoading: Boolean = false,
)
