/*
 * Compares pairs by the scored element's score only, ignoring the track; b is passed first so 0.9
 * sorts before 0.4.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.ScoredTrack
import com.melsanix.mobile.domain.Track
import kotlin.Pair
import kotlin.comparisons.compareValues

// 按打分从高到低排序。
class RecallScoredTrackComparator : Comparator<Pair<Track, ScoredTrack>> {
    override fun compare(a: Pair<Track, ScoredTrack>, b: Pair<Track, ScoredTrack>): Int =
        compareValues(b.second.score, a.second.score)
}
