/*
 * Checks the reranker, the music filters and the song-key and profile helpers on small hand-built
 * track lists; it needs no Android runtime or network, so it runs as a plain JUnit test.
 */
package com.melsanix.mobile.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RecommendationRulesTest {
    /**
     * bvid equals id so that blockedBvids can name tracks by their ids.
     */
    private fun t(id: String, title: String, artist: String = "", typeid: Int = 0) =
        Track(id, title, artist = artist, bvid = id, typeid = typeid)

    @Test
    fun rerankDropsHardViolationsAndSpreadsAuthors() {
        val cands = listOf(
            ScoredTrack(t("a1", "晴天", "周"), 9.0, inInterestPool = true),
            ScoredTrack(t("a2", "七里香", "周"), 8.9, inInterestPool = true),
            ScoredTrack(t("b1", "后来", "刘"), 8.5, inInterestPool = true),
            ScoredTrack(t("c1", "cool", "x"), 10.0, cooledDown = true),
            ScoredTrack(t("d1", "blocked", "y"), 10.0, inInterestPool = true),
        )
        val ctx = FeedContext(limit = 3, blockedBvids = setOf("d1"))
        // d1 is blocked and c1 is cooled down, so both drop despite scoring 10; of the rest a1
        // leads and b1 is placed before a2, so the two tracks by 周 are not adjacent.
        assertEquals(listOf("a1", "b1", "a2"), RecommendationReRanker().rerank(cands, ctx).map { it.id })
    }

    @Test
    fun musicFiltersAndSongKeys() {
        val music = t("m", "【翻唱】《起风了》", typeid = 31)
        val talk = t("n", "游戏实况解说")
        // With limit 2 both tracks stay, the music-zone one first; with limit 1 only it remains.
        assertEquals(listOf(music, talk), TrackFilters.preferMusicish(listOf(talk, music), 2))
        assertEquals(listOf(music), TrackFilters.preferMusicish(listOf(talk, music), 1))
        assertEquals("起风了", MusicDiscovery.songKey(music))
        // songKey reduces both titles to the bare song name, dropping brackets, the (Live) suffix
        // and trailing words.
        assertEquals("晴天", MusicDiscovery.songKey(t("q", "晴天 (Live) 高音质")))
        assertTrue(ContentProfileParser.titlesOverlap("起风了", "【翻唱】《起风了》"))
        // The 翻唱 marker in the title maps to the topic key cover.
        assertEquals(setOf("cover"), ContentProfileParser.profileFromTrack(music).topicKeys)
    }
}
