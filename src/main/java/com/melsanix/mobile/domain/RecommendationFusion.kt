/*
 * Turns lists of recommendation events into scoring adjustments. repeatProfiles groups recent play
 * events by track into 10-minute, one-hour and one-day counts, and loveBoost and fatiguePenalty
 * turn those counts into a bonus and a penalty. artistNegatives separately adds up exponentially
 * decayed negative weights for each normalized author key. Nothing is stored between calls, and
 * the caller supplies nowMs, so events dated after nowMs are ignored.
 */
package com.melsanix.mobile.domain

import kotlin.math.exp
import kotlin.math.ln

object RecommendationFusion {
    /**
     * Ceiling on one author's summed negative score, applied after each addition and again on the
     * final map.
     */
    private const val MAX_ARTIST_NEGATIVE = 0.5
    /**
     * Scale that turns an event type's negative weight into an artist penalty before decay.
     */
    private const val ARTIST_NEGATIVE_UNIT = 0.12
    /**
     * Lifetime for negative events other than NOT_INTERESTED, which also serves as their
     * half-life.
     */
    private const val ARTIST_TTL_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * NOT_INTERESTED events count for 180 days but decay with a 30-day half-life.
     */
    private const val NOT_INTERESTED_ARTIST_TTL_MS = 180L * 24L * 60L * 60L * 1000L
    /** 单个 LISTEN_SAMPLE 事件可计入的重复遍数上限。 */
    private const val MAX_REPEATS_PER_SESSION = 5
    /**
     * The windows are compared with <=, so an event exactly 10 minutes old still falls in the
     * 10-minute window.
     */
    const val TEN_MINUTES_MS = 10L * 60L * 1000L
    const val ONE_HOUR_MS = 60L * 60L * 1000L
    const val ONE_DAY_MS = 24L * 60L * 60L * 1000L

    /** 利用 listenedMs / durationMs 估算 LISTEN_SAMPLE 对应的完成遍数，结果限定在 1..MAX_REPEATS_PER_SESSION；
     * 其他事件类型或时长缺失时按 1 遍计。 */
    fun repeatsOf(event: RecommendationEvent): Int {
        if (event.type != RecommendationEventType.LISTEN_SAMPLE) return 1
        if (event.durationMs <= 0L || event.listenedMs <= 0L) return 1
        // Example: 7 minutes heard of a 3-minute track gives 2.33, truncated to 2. 20 minutes
        // gives 6, clamped to 5. Under one full length truncates to 0 and is raised to 1.
        return (event.listenedMs.toDouble() / event.durationMs).toInt()
            .coerceIn(1, MAX_REPEATS_PER_SESSION)
    }

    /** 单曲循环识别：只从 LISTEN_SAMPLE / REPLAY / PLAY_START 事件聚合最近 24 小时内
     * 每个曲目在 10 分钟、1 小时、24 小时窗口内的重复次数。 */
    fun repeatProfiles(
        events: List<RecommendationEvent>,
        nowMs: Long,
    ): Map<String, RepeatProfile> {
        if (events.isEmpty()) return emptyMap()
        data class Sample(val deltaMs: Long, val repeats: Int)

        // A linked map keeps tracks in first-seen order, so the result follows event order.
        val samplesByTrack = linkedMapOf<String, MutableList<Sample>>()
        events.forEach { event ->
            val isPlayableSignal =
                event.type == RecommendationEventType.LISTEN_SAMPLE ||
                    event.type == RecommendationEventType.REPLAY ||
                    event.type == RecommendationEventType.PLAY_START
            if (!isPlayableSignal) return@forEach
            val delta = nowMs - event.occurredAtMs
            // Keeps ages from 0 up to exactly 24 hours inclusive, and drops future-dated events.
            if (delta < 0L || delta >= ONE_DAY_MS + 1L) return@forEach
            val trackId = event.trackId
            if (trackId.isBlank()) return@forEach
            val repeats =
                if (event.type == RecommendationEventType.LISTEN_SAMPLE) repeatsOf(event) else 1
            samplesByTrack.getOrPut(trackId) { mutableListOf() }
                .add(Sample(deltaMs = delta, repeats = repeats))
        }
        if (samplesByTrack.isEmpty()) return emptyMap()

        val result = linkedMapOf<String, RepeatProfile>()
        samplesByTrack.forEach { (trackId, samples) ->
            val tenMin = samples.filter { it.deltaMs <= TEN_MINUTES_MS }.sumOf { it.repeats }
            val oneHour = samples.filter { it.deltaMs <= ONE_HOUR_MS }.sumOf { it.repeats }
            val day = samples.sumOf { it.repeats }
            result[trackId] = RepeatProfile(inTenMinutes = tenMin, inHour = oneHour, inDay = day)
        }
        return result
    }

    /** 单曲循环提权：根据近期重复计数返回加分。
     * - 10 分钟内 ≥2 遍：+0.55
     * - 1 小时内 ≥3 遍：+0.30
     * - 24 小时内 ≥2 遍且最近 10 分钟有活动：+0.20
     * 只取首个命中的一档，不叠加。 */
    fun loveBoost(profile: RepeatProfile?): Double {
        if (profile == null) return 0.0
        // Order matters: a profile of (1, 2, 2) fails the first two tiers and gets 0.20.
        return when {
            profile.inTenMinutes >= 2 -> 0.55
            profile.inHour >= 3 -> 0.30
            profile.inTenMinutes >= 1 && profile.inDay >= 2 -> 0.20
            else -> 0.0
        }
    }

    /** 单曲过度疲劳惩罚：近 24h 同一曲目超过 3 遍后，每多一遍 -0.25，封顶 -1.0。 */
    fun fatiguePenalty(profile: RepeatProfile?): Double {
        if (profile == null) return 0.0
        val overuse = (profile.inDay - 3).coerceAtLeast(0)
        // Example: an inDay of 5 gives an overuse of 2 and -0.5. An inDay of 7 or more reaches the
        // -1.0 floor.
        return -(overuse * 0.25).coerceAtMost(1.0)
    }

    /**
     * Returns a positive penalty for each trimmed, lowercased author key, using only events whose
     * type weight is negative. Events without an author key are skipped.
     */
    fun artistNegatives(
        events: List<RecommendationEvent>,
        nowMs: Long,
    ): Map<String, Double> {
        if (events.isEmpty()) return emptyMap()
        val totals = mutableMapOf<String, Double>()

        events
            .filter { it.type.weight < 0.0 }
            .forEach { event ->
                val key = event.authorKey?.trim()?.lowercase() ?: return@forEach
                if (key.isBlank()) return@forEach

                val ttlMs = if (event.type == RecommendationEventType.NOT_INTERESTED) {
                    NOT_INTERESTED_ARTIST_TTL_MS
                } else {
                    ARTIST_TTL_MS
                }
                val ageMs = nowMs - event.occurredAtMs
                // Drops future events and those older than the type's lifetime. Both bounds are
                // inclusive.
                if (ageMs !in 0L..ttlMs) return@forEach

                val halfLifeMs = if (event.type == RecommendationEventType.NOT_INTERESTED) {
                    30L * ONE_DAY_MS
                } else {
                    ARTIST_TTL_MS
                }
                // Negating the weight makes the base positive. For example, a weight of -2 gives
                // 0.24, which halves to 0.12 after one half-life.
                val decayed = decayed(-event.type.weight * ARTIST_NEGATIVE_UNIT, ageMs, halfLifeMs)
                if (decayed <= 0.0) return@forEach
                // Capping on every addition means further events add nothing once an author
                // reaches 0.5.
                totals[key] = ((totals[key] ?: 0.0) + decayed).coerceAtMost(MAX_ARTIST_NEGATIVE)
            }

        return totals.mapValues { (_, value) -> value.coerceIn(0.0, MAX_ARTIST_NEGATIVE) }
    }

    private fun decayed(base: Double, ageMs: Long, halfLifeMs: Long): Double {
        // A non-positive half-life yields no penalty instead of dividing by zero.
        if (halfLifeMs <= 0L) return 0.0
        // Computes base × 2^(-age / halfLife).
        return base * exp(-ln(2.0) * ageMs.toDouble() / halfLifeMs.toDouble())
    }
}
