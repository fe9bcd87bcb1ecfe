/*
 * Search run from the queue screen, with paged results whose picks play through
 * playFromQueueSearch.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

data class QueueSearchUiState(
    val query: String = "",
    val results: List<Track> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val isSearching: Boolean = false,
    val loadingMore: Boolean = false,
    val message: String? = null,
)
