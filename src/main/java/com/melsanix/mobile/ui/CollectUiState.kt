/*
 * State of the collect sheet, which saves one track either to a local playlist or to a Bilibili
 * favourite folder, chosen by tab.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track

/**
 * Selects which list the collect sheet works on: local playlists or Bilibili folders.
 */
enum class CollectTab { Local, Bili }

/** One Bilibili favourite folder in the collect sheet. */
data class BiliFavOption(val id: String, val title: String, val count: Int)

data class CollectUiState(
    val visible: Boolean = false,
    val track: Track? = null,
    val toast: String? = null,
    val localPlaylists: List<Playlist> = emptyList(),
    val tab: CollectTab = CollectTab.Local,
    val biliLoggedIn: Boolean = false,
    val biliFolders: List<BiliFavOption> = emptyList(),
    val selectedBiliFolderId: String? = null,
    val biliSyncing: Boolean = false,
    val seriesCount: Int = 1,
)
