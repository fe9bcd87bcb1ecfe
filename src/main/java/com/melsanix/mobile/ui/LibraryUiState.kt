/*
 * Library screen data: login flag, Bilibili playlists, offline count, the liked playlist, local
 * playlists and recent tracks.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track

data class LibraryUiState(
    val biliLoggedIn: Boolean = false,
    val biliPlaylists: List<Playlist> = emptyList(),
    val offlineCount: Int = 0,
    val liked: Playlist? = null,
    val localPlaylists: List<Playlist> = emptyList(),
    val recent: List<Track> = emptyList(),
)
