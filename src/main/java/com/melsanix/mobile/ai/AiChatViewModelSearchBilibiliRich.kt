/*
 * Searches Bilibili for tracks matching up to three usable song candidates and returns them ranked
 * by SongRanker. Each candidate expands into at most four queries, and each hit must score well
 * against the candidates before it is collected. Collection stops early once enough distinct
 * tracks are gathered.
 */
package com.melsanix.mobile.ai

import com.melsanix.mobile.data.searchMusic
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun AiChatViewModel.searchBilibiliRichTracks(
    candidates: List<SongCandidate>,
    preferChinese: Boolean,
): List<Track> {
    // Without a Bilibili source in the registry, the search returns an empty list at once.
    val source = registry.get(MusicSourceType.BILIBILI) ?: return emptyList()
    // Holds track ids already taken, so a track found by several queries is collected only once.
    val out = LinkedHashSet<String>()
    val collected = ArrayList<Track>()
    // Noise is filtered before take(3), so top holds up to three clean candidates; it is also the
    // reference list for scoring and ranking.
    val top = candidates
        .filterNot { isWebNoiseTitle(it.title) || SongGuessParser.isPlaceholderValue(it.title) || SongNameNormalizer.isJunkFragment(it.title) }
        .take(3)
    for (candidate in top) {
        if (SongGuessParser.isGarbageTitle(candidate.title)) continue
        // With preferChinese, a candidate is skipped unless its title or its Bilibili query has
        // CJK text.
        if (preferChinese && !SongGuessParser.hasCjk(candidate.title) && !SongGuessParser.hasCjk(candidate.bilibiliQuery)) continue
        if (isWebNoiseTitle(candidate.title)) continue
        val queries = SongRanker.buildSearchQueries(candidate, 4).filter { !isWebNoiseTitle(it) }
        for (query in queries) {
            // Each query gets 10 seconds; a timeout gives an empty batch, and a failed call counts
            // as no hits.
            val batch = withTimeoutOrNull(10000L) {
                val local = runCatching { biliApi.searchMusic(query, 12) }.getOrDefault(emptyList())
                // For example, 5 music hits return as is, while 2 are merged with generic results,
                // deduplicated by id and cut to 16.
                if (local.size >= 4) return@withTimeoutOrNull local
                // Too few Bilibili music hits: top up with the generic source search
                val generic = runCatching { source.search(query, 12) }.getOrDefault(emptyList())
                (local + generic).distinctBy { it.id }.take(16)
            } ?: emptyList()
            for (track in batch) {
                if (SongRanker.isHardGarbageTitle(track.title)) continue
                val titleScore = SongRanker.bestTrackScore(track, top)
                // Tracks scoring under 12 against their best-matching candidate are dropped.
                if (titleScore < 12) continue
                if (out.add(track.id)) {
                    collected += track
                    // At 28 distinct tracks the search stops and ranks what it has.
                    if (collected.size >= 28) {
                        return SongRanker.rankTracks(collected, top, 18)
                    }
                }
            }
        }
    }
    val ranked = SongRanker.rankTracks(collected, top, 18)
    // If ranking with 18 as the limit argument yields nothing, it retries with 12.
    return if (ranked.isEmpty()) SongRanker.rankTracks(collected, top, 12) else ranked
}
