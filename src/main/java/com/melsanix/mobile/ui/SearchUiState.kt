package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

data class SearchUiState(
    val query: String = "",
    val results: List<Track> = emptyList(),
    val isSearching: Boolean = false,
    val message: String? = null,
    val suggestions: List<String> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val total: Int = 0,
    /** Only the music zone (B站音乐区) instead of all videos. */
    val musicOnly: Boolean = false,
    /** The results were picked from the search over the immersive video; cleared when leaving it. */
    val fromImmersiveVideo: Boolean = false,
)
