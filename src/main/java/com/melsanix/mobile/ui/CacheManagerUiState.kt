package com.melsanix.mobile.ui

import com.melsanix.mobile.data.TrackCacheStore

/** The cached tracks, newest first, and the bytes the downloads and the stream cache take. */
data class CacheManagerUiState(
    val loading: Boolean = false,
    val tracks: List<TrackCacheStore.CachedTrack> = emptyList(),
    val downloadBytes: Long = 0L,
    val streamBytes: Long = 0L,
)

/** 1536 → "1.5KB"; below 1 KB in bytes. */
internal fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "${bytes}B"
    bytes < 1024 * 1024 -> "%.1fKB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1fMB".format(bytes / 1024.0 / 1024)
    else -> "%.2fGB".format(bytes / 1024.0 / 1024 / 1024)
}
