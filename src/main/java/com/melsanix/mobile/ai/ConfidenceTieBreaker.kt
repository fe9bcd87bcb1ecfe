/*
 * Wraps another candidate comparator. Only when that comparator reports a tie does it put higher
 * confidence first, counting null confidence as 0.
 */
package com.melsanix.mobile.ai

internal class ConfidenceTieBreaker(
    private val previous: Comparator<SongCandidate>,
) : Comparator<SongCandidate> {
    override fun compare(left: SongCandidate, right: SongCandidate): Int {
        val primary = previous.compare(left, right)
        if (primary != 0) return primary
        return compareValues(right.confidence ?: 0f, left.confidence ?: 0f)
    }
}
