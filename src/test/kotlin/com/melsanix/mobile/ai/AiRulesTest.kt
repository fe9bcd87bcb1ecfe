/*
 * Robolectric tests of the AI search rules with no UI involved: ranking song candidates and search
 * results, parsing model replies, filtering web-noise titles, ordering chat history, and merging a
 * blank humming field with the stored config. The tests reach the app's real stores through
 * MelsanixApp.instance, so each one deletes or restores what it writes.
 */
package com.melsanix.mobile.ai

import androidx.compose.runtime.mutableStateOf
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.screens.saveHummingConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiRulesTest {
    private val app get() = MelsanixApp.instance

    @Test
    fun candidatesAndTracksAreRankedWithTieBreaks() {
        val vm = AiChatViewModelFactory().create(AiChatViewModel::class.java)
        val a = SongCandidate("夏夜晚风", confidence = 0.5f)
        val b = SongCandidate("不存在的歌", confidence = 0.9f)
        val c = SongCandidate("海边的信", confidence = 0.7f)
        val found = listOf(Track("1", "【原创】夏夜晚风"), Track("2", "海边的信"))
        // Both found with the same score: the model's confidence decides; the unfound one goes last.
        assertEquals(listOf(c, a, b), vm.rankCandidates(listOf(a, b, c), found))

        val band = Track("3", "南风乐队《夏夜晚风》乐队版")
        val tracks = listOf(band, Track("4", "夏夜晚风"), Track("5", "【原创】夏夜晚风"), Track("6", "海边的信"))
        // Equal scores keep the search order; a title without the song is dropped.
        assertEquals(listOf("4", "5", "3"), SongRanker.rankTracks(tracks, listOf(a), 12).map { it.id })
        // Naming the artist raises the score of a title that contains it.
        assertTrue(SongRanker.bestTrackScore(band, listOf(a.copy(artist = "南风乐队"))) > SongRanker.bestTrackScore(band, listOf(a)))

        // The JSON sits in a fenced block after prose; the artist "未知" comes back as null.
        val parsed = SongGuessParser.parse("好的\n```json\n{\"reply\":\"两首\",\"songs\":[{\"title\":\"夏夜晚风\",\"artist\":\"未知\",\"confidence\":0.8}]}\n```")
        assertEquals("两首", parsed.reply)
        assertEquals(SongCandidate("夏夜晚风", null, 0.8f), parsed.candidates.single())
        // With no JSON, the title is taken from between 《 and 》.
        assertEquals(listOf("远方的灯"), SongGuessParser.parse("也许是《远方的灯》").candidates.map { it.title })
        assertTrue(vm.isWebNoiseTitle("百度百科") && vm.isWebNoiseTitle("https://music.example.com"))
        assertFalse(vm.isWebNoiseTitle("夏夜晚风"))
    }

    @Test
    fun historyListsTheMostRecentlyUpdatedSessionFirst() = runBlocking {
        val store = app.aiChatHistoryStore
        // Saved out of time order, and filtered to these ids because the store is shared.
        val ids = listOf(3000L, 1000L, 2000L).map { t ->
            "rule-$t-${System.nanoTime()}".also { store.save(AiChatSession(it, "t$t", listOf(AiChatMessage.User("q$t"), AiChatMessage.SystemNote("n")), t)) }
        }
        val mine = store.summaries().filter { it.id in ids }
        assertEquals(listOf(3000L, 2000L, 1000L), mine.map { it.updatedAt })
        // The preview is the first user message's text.
        assertEquals("q3000", mine.first().preview)
        ids.forEach { store.delete(it) }
        assertTrue(store.summaries().none { it.id in ids })
    }

    @Test
    fun aBlankHummingFieldKeepsTheStoredValue() = runBlocking {
        val store = app.hummingConfigStore
        val before = store.state.value
        store.save("app-1", "key-1", "acr.example.com", "ak-1", "as-1")
        val busy = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        // Blank app id, a padded host and empty keys: only the trimmed host replaces a stored
        // value.
        saveHummingConfig(store, mutableStateOf("  "), mutableStateOf(store.state.value), mutableStateOf(" acr2.example.com "),
            mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), busy, {}, error)
        assertEquals(HummingConfigState("app-1", "key-1", "acr2.example.com", "ak-1", "as-1"), store.state.value)
        assertFalse(busy.value)
        with(before) { store.save(appId, apiKey, acrHost, acrAccessKey, acrAccessSecret) }
        // Makes runBlocking return Unit, so JUnit sees a void test method.
        Unit
    }
}
