package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Playlist

data class LibraryUiState(
    val biliLoggedIn: Boolean = false,
    val biliPlaylists: List<Playlist> = emptyList(),
    val offlineCount: Int = 0,
)
