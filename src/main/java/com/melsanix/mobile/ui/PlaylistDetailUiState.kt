package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track

data class PlaylistDetailUiState(
    val playlist: Playlist? = null,
    val tracks: List<Track> = emptyList(),
    val loading: Boolean = false,
)
