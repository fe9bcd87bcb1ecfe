package com.melsanix.mobile.ui

data class TrackReplaceUiState(
    val active: Boolean = false,
    val oldTitle: String? = null,
    val oldTrackId: String? = null,
    /** The local playlist holding the track; null when it comes from the queue. */
    val playlistId: String? = null,
)
