package com.melsanix.mobile.ui

import com.melsanix.mobile.data.ExternalPlaylistImporter
import com.melsanix.mobile.domain.Track

/** The import sheet: input, the parsed playlist, matching progress and what was saved so far. */
data class ImportPlaylistUiState(
    val visible: Boolean = false,
    val input: String = "",
    val busy: Boolean = false,
    val parsed: ExternalPlaylistImporter.ParsedPlaylist? = null,
    val done: Int = 0,
    val total: Int = 0,
    val current: String = "",
    val matched: List<Track> = emptyList(),
    val missing: List<ExternalPlaylistImporter.SourceSong> = emptyList(),
    val savedPlaylistId: String? = null,
    val paused: Boolean = false,
    val message: String? = null,
)
