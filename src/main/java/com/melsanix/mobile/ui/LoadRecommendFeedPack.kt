/*
 * Gathers seeds for the recommendation feed, then returns the built feed, the recent tracks and
 * whether a logged-in Bilibili session exists.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track

internal suspend fun AppViewModel.loadRecommendFeedPack(): Triple<List<Track>, List<Track>, Boolean> {
    val interactionLedger = runCatching { likedStore.interactions() }.getOrDefault(emptyList())
    val likedTracks = interactionLedger.map { it.track }
    // Reversed order with duplicate ids dropped, keeping each id's occurrence nearest the list's
    // end.
    val recent = sessionRecent.asReversed().distinctBy { it.id }
    val localSeeds = runCatching {
        localPl.listNonEmpty().flatMap { it.tracks }.shuffled().take(12)
    }.getOrDefault(emptyList())
    val biliOk = _me.value.sessions.any {
        it.source == MusicSourceType.BILIBILI && it.isLoggedIn
    }
    val exclude = seenExcludeForRebuild(false)
    // Ids liked within the last 3,600,000 ms (one hour); a like exactly one hour old still counts
    // because the cutoff uses >=.
    val freshForSort = interactionLedger
        .filter { record -> record.likedAtMs >= System.currentTimeMillis() - 60 * 60 * 1000L }
        .mapTo(mutableSetOf()) { it.track.id }
    val picked = buildSmartFeed(
        likedTracks,
        recent,
        localSeeds,
        12,
        exclude,
        freshForSort,
    )
    return Triple(picked, recent, biliOk)
}
