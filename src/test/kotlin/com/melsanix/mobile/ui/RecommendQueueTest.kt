/*
 * Exercises the recommendation feed, the queue sheet and queue search against a stub server that
 * stub starts, optionally with an altered catalogue. Some tests click through the now-playing
 * page; others call buildSmartFeed directly to compare two builds' ranks or recall. The stores on
 * MelsanixApp.instance (liked, notInterested, musicTaste, recent) outlive a test in this JVM, so
 * close takes the seed and one other track out of them and sets the taste back to BALANCED.
 * waitUntil polls a condition after the compose rule goes idle, running the main looper between
 * tries.
 */
package com.melsanix.mobile.ui

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.TasteMode
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BiliStubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class RecommendQueueTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Null until stub runs; close shuts it only when set.
     */
    private var bili: BiliStubServer? = null

    @After
    fun close() {
        bili?.close()
        // The stores outlive the test in this JVM: put back what the tests changed.
        val app = MelsanixApp.instance
        runBlocking {
            app.liked.remove(seed.id)
            app.notInterested.remove("BV1Ab4y1C7d2")
            app.notInterested.remove(seed.id)
            app.musicTaste.setMode(TasteMode.BALANCED)
        }
    }

    /**
     * Uses the catalogue JSON that loadCatalog returns unless one is passed, and keeps the server
     * in bili for close.
     */
    private fun stub(catalog: String = BiliStubServer.loadCatalog()) = BiliStubServer(catalog).start().install().also { bili = it }

    /**
     * Returns the activity's one AppViewModel on every call, so waitUntil's failure message shows
     * the same state the test used.
     */
    private fun model() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    /**
     * Tries cond up to 400 times with 20 ms sleeps, about 8 s of wall time plus idling; on timeout
     * it throws with what and the current recommend state.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        rule.waitForIdle()
        repeat(400) {
            if (cond()) return
            // idle runs only the tasks already due, without moving the looper's clock forward.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what ${model().recommend.value}")
    }

    /**
     * The typeid and tags are the seed's own; the FRESH test relies on a catalogue track that
     * shares no tag or uploader with it.
     */
    private val seed = Track("BV1Ab4y1C7d1", "【原创】夏夜晚风", "林七音乐", bvid = "BV1Ab4y1C7d1", typeid = 28, tags = listOf("原创", "民谣", "夏天"))

    @Test
    fun recommendFeedBuildsRefreshesAndKeepsTheTaste() {
        stub()
        // Plays of other test classes stay in the recent store of this JVM: the feed starts from none.
        runBlocking { MelsanixApp.instance.recent.clear(); MelsanixApp.instance.liked.add(seed) }
        val vm = model()
        rule.onNodeWithText("正在播放").performClick()
        waitUntil("feed") { vm.recommend.value.tracks.isNotEmpty() }
        rule.waitForIdle()
        rule.onNodeWithText(vm.recommend.value.tracks.first().title).assertExists()
        assertTrue(vm.recommend.value.tracks.any { it.title == "【原创】海边的信" })
        // The liked seed itself is left out of its own feed.
        assertFalse(vm.recommend.value.tracks.any { it.id == seed.id })
        rule.onNodeWithText("加载更多").performClick()
        waitUntil("more") { !vm.recommend.value.loadingMore }
        rule.onNodeWithText("最近播放").performClick()
        rule.waitForIdle()
        // recent was cleared above, so the recent list shows its empty message.
        rule.onNodeWithText("还没有播放记录").assertExists()
        rule.onNodeWithContentDescription("返回推荐").performClick()
        rule.onNodeWithText("口味").performClick()
        rule.onNodeWithText("熟悉").performClick()
        waitUntil("taste saved") { runBlocking { MelsanixApp.instance.musicTaste.get().mode } == TasteMode.FAMILIAR }
        // Changing the taste must both save the mode and rebuild a non-empty feed.
        waitUntil("rebuilt") { !vm.recommend.value.isLoading && vm.recommend.value.tracks.isNotEmpty() }
    }

    @Test
    fun queueReordersRemovesPlaysNextShufflesClearsAndSearches() {
        stub()
        val vm = model()
        // Titles end in the digits 1 to 4, so the order can be read from each title's last
        // character.
        val queue = (1..4).map { Track("BV1Ab4y1C7q$it", "队列歌曲$it", "歌手$it") }
        vm._queueTracks.value = queue
        vm._playback.value = PlaybackState(current = queue[0], queue = queue)
        rule.onNodeWithText("正在播放").performClick()
        rule.onNodeWithContentDescription("播放队列").performClick()
        // Long-press the last row and drag it up two rows.
        rule.onNodeWithText("队列歌曲4").performTouchInput {
            down(center)
            advanceEventTime(1000)
            // Four moves of 32 dp are 128 dp upward in all.
            repeat(4) { moveBy(Offset(0f, -32.dp.toPx())) }
            up()
        }
        rule.waitForIdle()
        // Row 4 now sits between 1 and 2: [1, 4, 2, 3].
        assertEquals(listOf(1, 4, 2, 3), vm.queueTracks.value.map { it.title.last().digitToInt() })
        rule.waitForIdle()
        rule.onAllNodesWithContentDescription("移除")[0].performClick()
        assertEquals(3, vm.queueTracks.value.size)
        rule.onAllNodesWithContentDescription("下一首播放")[2].performClick()
        // The chosen row's track, 队列歌曲3, is placed second, right after the current track.
        assertEquals("队列歌曲3", vm.queueTracks.value[1].title)
        rule.onNodeWithText("打乱").performClick()
        // Shuffling leaves the current track at the front.
        assertEquals(queue[0].id, vm.queueTracks.value.first().id)
        rule.onNodeWithText("在队列中查找，回车搜索B站").performTextInput("晴天")
        rule.onNodeWithText("队列内匹配").assertExists()
        // Typing only filters the queue; the IME action sends the query to the stub's search.
        rule.onNode(hasSetTextAction()).performImeAction()
        waitUntil("search") { vm.queueSearch.value.results.isNotEmpty() }
        rule.onNodeWithText("【翻唱】晴天里的风筝").assertExists()
        rule.onNodeWithContentDescription("清空队列").performClick()
        // Clearing keeps only the current track.
        assertEquals(listOf(queue[0].id), vm.queueTracks.value.map { it.id })
    }

    @Test
    fun notInterestedMarkLowersTheUploadersOtherTracks() {
        stub()
        val vm = model()
        // The familiar taste recalls no exploration topic, so two builds differ only by the listening events.
        runBlocking { MelsanixApp.instance.musicTaste.setMode(TasteMode.FAMILIAR) }
        // Builds a 12-track feed from the seed with its own id left out and returns the positions
        // of the uploader's tracks in it.
        fun ranks() = runBlocking { vm.buildSmartFeed(emptyList(), listOf(seed), emptyList(), 12, setOf(seed.id), emptySet()) }
            .mapIndexedNotNull { i, t -> i.takeIf { t.artist == "林七音乐" } }
        val before = ranks()
        vm.toggleNotInterested(seed)
        waitUntil("marked") { vm.notInterestedTracks.value.isNotEmpty() }
        val after = ranks()
        // Same number of the uploader's tracks but a larger sum of positions means they moved
        // down, for example [0, 2] becoming [3, 5].
        assertTrue("$before -> $after", after.size == before.size && after.sum() > before.sum())
    }

    @Test
    fun recallFallsBackAndLeavesOutSeenAndBlockedTracks() {
        stub()
        val vm = model()
        runBlocking { MelsanixApp.instance.notInterested.add(Track("BV1Ab4y1C7d2", "【原创】海边的信")) }
        // The exclusion set passed to the first build; the assertion below needs it to keep the
        // not-interested track out.
        val blocked = runBlocking { vm.seenExcludeForRebuild(false) }
        val first = runBlocking { vm.buildSmartFeed(listOf(seed), emptyList(), emptyList(), 12, blocked, emptySet()) }
        assertTrue(first.isNotEmpty())
        assertTrue(first.none { it.id == "BV1Ab4y1C7d2" || it.id == seed.id })
        // Nothing liked or played: only the plain music search recalls. This second build asks for search page 2,
        // past the end here, so recall falls back to page 1; the tracks seen in the first build stay out.
        val seen = blocked + first.map { it.id }
        val cold = runBlocking { vm.buildSmartFeed(emptyList(), emptyList(), emptyList(), 12, seen, emptySet()) }
        assertTrue(cold.isNotEmpty())
        assertTrue(cold.none { it.id in seen })
    }

    @Test
    fun tasteModeDecidesWhetherAnExplorationTopicIsRecalled() {
        stub()
        val vm = model()
        val app = MelsanixApp.instance
        runBlocking { app.musicTaste.setMode(TasteMode.FAMILIAR) }
        val familiar = runBlocking { vm.buildSmartFeed(listOf(seed), emptyList(), emptyList(), 12, emptySet(), emptySet()) }
        runBlocking { app.musicTaste.setMode(TasteMode.FRESH) }
        // The second build's exploration topic is 摇滚, whose only track shares no tag or uploader with the seed.
        val fresh = runBlocking { vm.buildSmartFeed(listOf(seed), emptyList(), emptyList(), 12, emptySet(), emptySet()) }
        assertTrue(familiar.isNotEmpty())
        // BV1Ab4y1C7d6 is the track from the exploration topic; only the FRESH build may recall
        // it.
        assertFalse(familiar.any { it.id == "BV1Ab4y1C7d6" })
        assertTrue(fresh.any { it.id == "BV1Ab4y1C7d6" })
    }

    @Test
    fun queueSearchPagesUntilTheLastPage() {
        val catalog = JSONObject(BiliStubServer.loadCatalog())
        val videos = catalog.getJSONArray("videos")
        val template = videos.getJSONObject(0)
        // Adds 25 copies of the first video with their own bvid, aid and title, for example
        // BV1Zz4y1P007 and 夏日测试曲7 for i = 7, so the shared title prefix finds 25 hits.
        repeat(25) { i ->
            videos.put(JSONObject(template.toString()).put("bvid", "BV1Zz4y1P%03d".format(i)).put("aid", 190000 + i).put("title", "夏日测试曲$i"))
        }
        stub(catalog.toString())
        val vm = model()
        vm.onQueueSearchQueryChange("夏日测试曲")
        vm.submitQueueSearch()
        waitUntil("page 1") { vm.queueSearch.value.page == 1 && !vm.queueSearch.value.isSearching }
        // A page holds 20 results, so 5 of the 25 remain and hasMore is true.
        assertEquals(20, vm.queueSearch.value.results.size)
        assertTrue(vm.queueSearch.value.hasMore)
        vm.loadMoreQueueSearch()
        waitUntil("page 2") { vm.queueSearch.value.page == 2 && !vm.queueSearch.value.loadingMore }
        // The second page brings the other 5, with no id repeated across pages, and no more
        // remain.
        assertEquals(25, vm.queueSearch.value.results.map { it.id }.toSet().size)
        assertFalse(vm.queueSearch.value.hasMore)
        vm.loadMoreQueueSearch()
        // On the last page loadMoreQueueSearch starts nothing, so loadingMore stays false.
        assertFalse(vm.queueSearch.value.loadingMore)
        vm.clearQueueSearch()
        // Clearing puts the search state back to its defaults.
        assertEquals(QueueSearchUiState(), vm.queueSearch.value)
    }
}
