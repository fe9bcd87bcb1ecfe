package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

data class SearchUiState(
    val query: String = "",
    val results: List<Track> = emptyList(),
    val isSearching: Boolean = false,
    val message: String? = null,
)
