/*
 * Detail screen of one playlist, with paged tracks.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track

/**
 * requestSeq records the playlistOpenSeq of the load that produced this state.
 */
data class PlaylistDetailUiState(
    val playlist: Playlist? = null,
    val tracks: List<Track> = emptyList(),
    val loading: Boolean = false,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val total: Int = 0,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val requestSeq: Int = 0,
)
