/*
 * Collects seed tracks from likes, the current session and local playlists, adds a seen-track
 * exclusion, and passes them all to the view model's smart-feed builder.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

import com.melsanix.mobile.data.LikedStore

import java.util.LinkedHashSet

internal suspend fun buildFeedToPlay(
    likedInteractions: List<LikedStore.Interaction>,
    model: AppViewModel,
    recentLikeIds: LinkedHashSet<String>
): List<Track> {
    val likedTracks = likedInteractions.map(LikedStore.Interaction::track)
    // The list is reversed first, so distinctBy keeps the last entry for each id in sessionRecent.
    val sessionSeeds = model.sessionRecent.asReversed().distinctBy(Track::id)
    // If the playlist lookup fails, there are no local seeds, but the feed is still built.
    val localPlaylistSeeds = runCatching {
        model.localPl.listNonEmpty()
            .flatMap { it.tracks }
            .shuffled()
            .take(12)
    }.getOrDefault(emptyList())
    val seenExclude = model.seenExcludeForRebuild(false)
    return model.buildSmartFeed(
        likedTracks,
        sessionSeeds,
        localPlaylistSeeds,
        12,
        seenExclude,
        recentLikeIds
    )
}
