/*
 * State of an uploader's space, keyed by mid: profile, paged videos, and the seasons with the
 * selected one's videos loaded apart.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.domain.Track

/**
 * seasonVideos and seasonLoading belong to selectedSeason, not to the paged video list.
 */
data class UpSpaceUiState(
    val mid: String? = null,
    val isLoading: Boolean = false,
    val profile: BilibiliApi.UpProfile? = null,
    val videos: List<Track> = emptyList(),
    val seasons: List<BilibiliApi.UpSeason> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val total: Int = 0,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val selectedSeason: BilibiliApi.UpSeason? = null,
    val seasonVideos: List<Track> = emptyList(),
    val seasonLoading: Boolean = false,
)
