/*
 * Ranks candidates against a hummed title with the higher tier first. Candidates in the same tier
 * compare equal, so a stable sort keeps their earlier order.
 */
package com.melsanix.mobile.ai

internal class HummingTitleComparator(
    private val hummingTitle: String,
) : Comparator<SongCandidate> {
    override fun compare(left: SongCandidate, right: SongCandidate): Int {
        // 2 = title overlaps the hummed title, 1 = artist mentions it, 0 = no match
        fun tier(candidate: SongCandidate): Int {
            val title = candidate.title.lowercase()
            // Containment is checked both ways. For example, a hummed "sunny" matches the title
            // "Sunny Day", and the title "sun" matches it too.
            val matchesHumming = title.contains(hummingTitle.lowercase()) ||
                hummingTitle.lowercase().contains(title)
            if (matchesHumming) return 2
            return if (candidate.artist?.contains(hummingTitle, ignoreCase = true) == true) 1 else 0
        }
        return compareValues(tier(right), tier(left))
    }
}
