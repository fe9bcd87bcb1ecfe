/*
 * Orders candidates by descending score, looked up by keyOf in the given map. Candidates missing
 * from the map count as 0.
 */
package com.melsanix.mobile.ai

internal class ScoreComparator(
    private val score: HashMap<String, Float>,
) : Comparator<SongCandidate> {
    override fun compare(left: SongCandidate, right: SongCandidate): Int =
        compareValues(
            score[keyOf(right)] ?: 0f,
            score[keyOf(left)] ?: 0f,
        )
}
