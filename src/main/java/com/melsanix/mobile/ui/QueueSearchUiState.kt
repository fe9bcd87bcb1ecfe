package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

data class QueueSearchUiState(
    val query: String = "",
    val results: List<Track> = emptyList(),
)
