/*
 * Data for the home screen: recent tracks, local and Bilibili playlists, and the greeting with the
 * user's avatar.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track

data class HomeUiState(
    val recent: List<Track> = emptyList(),
    val localPlaylists: List<Playlist> = emptyList(),
    val playlists: List<Playlist> = emptyList(),
    val biliLoggedIn: Boolean = false,
    val greeting: String = "",
    val avatarUrl: String? = null,
)
