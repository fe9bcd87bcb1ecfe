/*
 * Searches for BGM matches on bilibili first and tops up from the given source when bilibili finds
 * too few.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.searchMusic
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.source.MusicSource

internal suspend fun searchBgmMatches(
    source: MusicSource?,
    model: AppViewModel,
    keyword: String
): List<Track> {
    source ?: return emptyList()
    val bilibiliHits = runCatching {
        model.biliApi.searchMusic(keyword, 12)
    }.getOrDefault(emptyList())
    // With 3 bilibili hits, for example, the source hits are added after them.
    if (bilibiliHits.size >= 4) {
        return bilibiliHits
    }
    val providerHits = runCatching {
        source.search(keyword, 12)
    }.getOrDefault(emptyList())
    // distinctBy keeps the first copy of each id, so bilibili entries win any duplicates, and the
    // result is capped at 16.
    return (bilibiliHits + providerHits)
        .distinctBy { it.id }
        .take(16)
}
