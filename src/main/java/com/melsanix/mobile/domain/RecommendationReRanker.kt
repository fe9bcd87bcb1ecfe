/*
 * Re-ranks scored tracks into a feed batch: scores decide which candidates qualify, and a chain of
 * structural filters decides the order. `rerankWithReasons` first drops hard violations, then
 * fills slots one at a time. Each round narrows the remaining pool through these filters in turn:
 * pick eligibility, exposure ramp, seed repetition, genre windows and a near-best score band. Each
 * narrowing step falls back to its input when it would empty the set. Recent history, the upcoming
 * queue and the tracks already picked form one timeline that the windowed checks look back over.
 */
package com.melsanix.mobile.domain

import kotlin.math.ceil

/**
 * 结构式重排：分数决定"候选资格"，结构决定"实际顺序"。
 * 硬约束（不重复 / 连续控制 / 曝光上限）→ 软多样性偏好（作者、话题轮换）。
 */
class RecommendationReRanker {

    /**
     * Keeps only the tracks; the scored list from `rerankWithReasons` is discarded.
     */
    fun rerank(candidates: List<ScoredTrack>, context: FeedContext): List<Track> {
        return rerankWithReasons(candidates, context).first
    }

    /** 同时返回重排后的打分候选列表。 */
    fun rerankWithReasons(
        candidates: List<ScoredTrack>,
        context: FeedContext,
    ): Pair<List<Track>, List<ScoredTrack>> {
        // 硬约束：不重复、不近期承接、不在队列/会话内。
        val pool = candidates
            .filterNot { violatesHard(it, context) }
            .sortedByDescending { it.score }
            .toMutableList()

        // `picked` grows in slot order, and every per-slot check reads it as the newest part of
        // the history.
        val picked = mutableListOf<ScoredTrack>()
        val upcomingTopics = upcomingTopics(context)

        // The loop ends when the limit is reached, the pool is exhausted, or no candidate can be
        // placed (the `break` below).
        while (pool.isNotEmpty() && picked.size < context.limit) {
            val eligible = pool.filter { canPick(it, picked, context) }
            // If strict checks reject everyone, seed variety is relaxed, but candidates sharing a
            // seed with the immediately preceding entry are still avoided when possible.
            val withoutRepeatSeed = if (eligible.isEmpty()) {
                val softEligible = pool.filter { canPick(it, picked, context, enforceSeedVariety = false) }
                // The previous entry is the last of recent seed history followed by picks, or an
                // empty set when both are empty.
                val previousSeedKeys = (context.recentSeedSongKeys + picked.map { it.seedSongKeys }).lastOrNull().orEmpty()
                val nonRepeat = softEligible.filter { it.seedSongKeys.intersect(previousSeedKeys).isEmpty() }
                nonRepeat.ifEmpty { softEligible }
            } else {
                eligible
            }.ifEmpty { break }

            // 曝光斜坡：按口味模式优先熟悉或探索候选。
            val familiarOnly = withoutRepeatSeed.filter { it.inInterestPool && !it.explore }
            // This is the complement of `familiarOnly`: anything marked explore or outside the
            // interest pool.
            val exploreOnly = withoutRepeatSeed.filterNot { !it.explore && it.inInterestPool }
            val rampEligible = when (context.tasteMode) {
                // FAMILIAR mode prefers familiar candidates; every other mode prefers exploration;
                // each falls back to the other group, then to all.
                TasteMode.FAMILIAR -> familiarOnly.ifEmpty { exploreOnly.ifEmpty { withoutRepeatSeed } }
                else -> exploreOnly.ifEmpty { familiarOnly.ifEmpty { withoutRepeatSeed } }
            }

            val avoidedSeedHistory = context.recentSeedSongKeys + picked.map { it.seedSongKeys }
            val seedVarietyPool = if (
                context.musicOnly &&
                rampEligible.all { it.seedSongKeys.isNotEmpty() }
            ) {
                // Keeps only candidates with the lowest seed-sharing count over the last five
                // entries. For example, counts 0, 1, 0 keep the two zeros. `minOf` is safe because
                // `rampEligible` is never empty here.
                val leastRepeatedSeedCount = rampEligible.minOf { seedRepeatPressure(avoidedSeedHistory, it) }
                rampEligible.filter { seedRepeatPressure(avoidedSeedHistory, it) == leastRepeatedSeedCount }
            } else {
                rampEligible
            }

            // 话题窗口：避免同一风格连续出现三次；只按流派标签比较音乐方向。
            val recentTopicSets = (
                context.recentTopicKeys.ifEmpty {
                    // Explicit recent topic keys win; otherwise they are parsed from the recent
                    // queue. Order is history, then upcoming, then picks, so `takeLast` sees the
                    // entries nearest the slot.
                    context.recentQueue.map { ContentProfileParser.profileFromTrack(it).topicKeys }
                } + upcomingTopics + picked.map { topicsOf(it) }
                )
            // Drops a candidate whose genres overlap both of the last two entries, which would
            // make three in a row. Candidates with no genre tags always pass.
            val noTripleTopic = if (context.musicOnly && recentTopicSets.size >= 2) {
                val avoided = recentTopicSets.takeLast(2)
                seedVarietyPool.filter { cand ->
                    !avoided.all { recent -> recent.genres().intersect(topicsOf(cand).genres()).isNotEmpty() }
                }.ifEmpty { seedVarietyPool }
            } else {
                seedVarietyPool
            }

            // Within the last five entries, a genre direction may already appear at most three
            // times before the candidate is refused.
            val musicDirectionDiverse = if (context.musicOnly) {
                val recentWindow = recentTopicSets.takeLast(5)
                noTripleTopic.filter { candidate ->
                    val recentSameDirection = recentWindow.count { recent ->
                        recent.genres().intersect(topicsOf(candidate).genres()).isNotEmpty()
                    }
                    // 近五首内同一风格方向不得达到 4 首。
                    recentSameDirection < 4
                }.ifEmpty { noTripleTopic }
            } else {
                noTripleTopic
            }

            // Filters keep the pool's descending score order, so the first element holds the top
            // score.
            val maxScore = musicDirectionDiverse.first().score
            // Candidates within 1.25 of the best qualify; with a top of 8.0, anything at 6.75 or
            // above stays.
            val nearBest = musicDirectionDiverse.filter { it.score >= maxScore - 1.25 }
            // Preference order: varied author plus varied topic (the topic check is skipped in
            // music-only mode), then varied author alone, then the highest score.
            val chosen = nearBest.firstOrNull { variedAuthor(it, picked, context) && (context.musicOnly || variedTopic(it, picked)) }
                ?: nearBest.firstOrNull { variedAuthor(it, picked, context) }
                ?: nearBest.first()
            pool.remove(chosen)
            picked.add(chosen)
        }
        return picked.map { it.track } to picked
    }

    /**
     * Counts how many of the last five seed sets share any key with the candidate.
     */
    private fun seedRepeatPressure(
        avoidedSeedHistory: List<Set<String>>,
        candidate: ScoredTrack,
    ): Int {
        // 近五首中与候选共享种子的次数，越低越好；它只参与软约束选择。
        return avoidedSeedHistory.takeLast(5).count { previous ->
            previous.intersect(candidate.seedSongKeys).isNotEmpty()
        }
    }

    /** 硬约束：命中任一条即直接淘汰 */
    private fun violatesHard(c: ScoredTrack, ctx: FeedContext): Boolean {
        val track = c.track
        val score = c.score
        // Non-finite scores are excluded before sorting and the score-band arithmetic.
        if (score.isInfinite() || score.isNaN()) return true
        if (c.cooledDown) return true
        // In music-only mode a candidate must look like music and sit inside or adjacent to the
        // interest pool.
        if (ctx.musicOnly && (!TrackFilters.isLikelyMusic(track) || (!c.inInterestPool && !c.adjacentInterest))) {
            return true
        }
        // 近期播放过的同一首歌直接淘汰。
        val songKey = MusicDiscovery.songKey(track)
        // A blank song key skips the recent-song check rather than matching other blanks.
        if (songKey.isNotBlank() && ctx.recentSongKeys.contains(songKey)) return true
        // 会话内已曝光 / 已在队列中。
        if (track.id in ctx.sessionSeenIds || track.id in ctx.queueIds) return true
        // The bvid is checked against the same sets as the id, but only when non-blank.
        if (track.bvid.isNotBlank() && (track.bvid in ctx.sessionSeenIds || track.bvid in ctx.queueIds)) return true
        if (track.id in ctx.blockedIds) return true
        if (track.bvid.isNotBlank() && track.bvid in ctx.blockedBvids) return true
        if (track.ownerMid.isNotBlank() && track.ownerMid in ctx.blockedAuthorIds) return true
        val author = authorOf(c)
        if (author != null && author in ctx.mutedAuthors) return true
        val candidateTopics = topicsOf(c)
        if (candidateTopics.any { it in ctx.mutedTopics }) return true
        if (ctx.blockedTitleKeys.any { ContentProfileParser.titlesOverlap(it, track.title) }) return true
        return false
    }

    /** 候选能否放入当前位置：去重、探索比例、种子间隔与实时话题配额 */
    private fun canPick(
        candidate: ScoredTrack,
        picked: List<ScoredTrack>,
        context: FeedContext,
        enforceSeedVariety: Boolean = true,
    ): Boolean {
        // Rejects duplicates of picks by id or non-blank bvid; music-only mode also compares song
        // keys.
        if (picked.any { it.track.id == candidate.track.id || (candidate.track.bvid.isNotBlank() && it.track.bvid == candidate.track.bvid) }) return false
        if (context.musicOnly) {
            val key = MusicDiscovery.songKey(candidate.track)
            if (key.isNotBlank() && picked.any { MusicDiscovery.songKey(it.track) == key }) return false
        }

        // 曝光斜坡：探索候选按比例发放。
        if (candidate.explore || !candidate.inInterestPool) {
            // 开场首锚必须是熟悉口味。
            if (context.isOpening && picked.isEmpty()) return false
            val ratio = context.maxExploreRatio.coerceIn(0.0, 0.45)
            // 探索占比已归零 → 绝不安插熟悉度外候选。
            if (ratio <= 0.0) return false
            // With the ratio capped at 0.45 the interval is at least 3; 0.45 gives ceil(2.22) = 3,
            // so the two prior slots must hold no exploration.
            val interval = ceil(1.0 / ratio).toInt() // 0.25→每4首1首探索
            // Without exploration history, each recent-queue item counts as non-explore, which
            // still lengthens the pattern.
            val priorExplore = context.recentExploration.ifEmpty { context.recentQueue.map { false } }
            val explorePattern = priorExplore + picked.map { it.explore || !it.inInterestPool }
            // Too little history refuses exploration; an interval of 4 needs at least three prior
            // entries.
            if (explorePattern.size < interval - 1) return false
            if (explorePattern.takeLast(interval - 1).any { it }) return false
        }

        // 同一种子不能在短间隔重复出现；但不因为同歌手不同作品而拒绝。
        if (enforceSeedVariety && context.musicOnly && candidate.seedSongKeys.isNotEmpty() && !candidate.familiar) {
            val avoidedSeedHistory = context.recentSeedSongKeys + picked.map { it.seedSongKeys }
            if (avoidedSeedHistory.lastOrNull()?.intersect(candidate.seedSongKeys)?.isNotEmpty() == true) return false
            if (
                avoidedSeedHistory.takeLast(5).count { previous ->
                    previous.intersect(candidate.seedSongKeys).isNotEmpty()
                } >= 2
            ) return false
        }

        // 实时热点防刷屏：每个话题桶在本批次最多占 quota 个位
        if (candidate.realtime) {
            topicsOf(candidate).forEach { topic ->
                val quota = context.realtimeTopicQuota[topic] ?: return@forEach
                val used = picked.count { it.realtime && topic in topicsOf(it) }
                if (used >= quota) return false
            }
        }
        return true
    }

    /** 最近 3 首与待播末尾 3 首都不得出现同一作者 */
    private fun variedAuthor(candidate: ScoredTrack, picked: List<ScoredTrack>, context: FeedContext): Boolean {
        // A present `authorKey` is used verbatim; only the fallback artist is lowercased.
        val author = authorOf(candidate) ?: return true // 无作者信息不触发多样性约束
        if (picked.takeLast(3).any { authorOf(it) == author }) return false
        // Upcoming tracks are compared by trimmed, lowercased artist against the candidate's
        // author.
        return context.upcomingQueue.takeLast(3).none { it.artist.trim().lowercase() == author }
    }

    /** 最近 3 首中与候选共享话题的不得达到 2 首 */
    private fun variedTopic(candidate: ScoredTrack, picked: List<ScoredTrack>): Boolean {
        val topics = topicsOf(candidate)
        // A pick counts once however many topics it shares.
        val repeats = picked.takeLast(3).count { p -> topicsOf(p).any { it in topics } }
        return repeats < 2
    }

    private fun authorOf(scored: ScoredTrack): String? {
        scored.authorKey?.let { return it }
        val artist = scored.track.artist.trim()
        // A blank artist, or the platform name "Bilibili" in any case, yields no author, so author
        // variety never blocks it.
        return if (artist.isBlank() || artist.equals("Bilibili", true)) null else artist.lowercase()
    }

    /**
     * An instrumental tag collapses the set to just "instrumental"; otherwise only recognized
     * genre topics remain, so non-genre topics never cause a genre match.
     */
    private fun Set<String>.genres(): Set<String> =
        if ("instrumental" in this) setOf("instrumental") else this intersect MusicDiscovery.genreTopics

    /**
     * Precomputed topic keys win; otherwise they are parsed from the track with "unknown" removed.
     */
    private fun topicsOf(scored: ScoredTrack): Set<String> {
        if (scored.topicKeys.isNotEmpty()) return scored.topicKeys
        return ContentProfileParser.profileFromTrack(scored.track).topicKeys.filter { it != "unknown" }.toSet()
    }

    /**
     * Only the last five upcoming tracks are used, since new picks follow the end of the queue.
     */
    private fun upcomingTopics(context: FeedContext): List<Set<String>> {
        if (context.upcomingQueue.isEmpty()) return emptyList()
        return context.upcomingQueue.takeLast(5).map { track ->
            ContentProfileParser.profileFromTrack(track).topicKeys.filter { it != "unknown" }.toSet()
        }
    }
}
