package com.melsanix.mobile.ui

import com.melsanix.mobile.data.TrackCacheStore

/** tracks are the downloaded (offline) tracks, newest first; the byte counts are of downloads and of the stream cache. */
data class CacheManagerUiState(
    val loading: Boolean = false,
    val tracks: List<TrackCacheStore.CachedTrack> = emptyList(),
    val offlineBytes: Long = 0L,
    val streamBytes: Long = 0L,
)

