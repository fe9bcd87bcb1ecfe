/*
 * Drives the Home, search, leaderboard, not-interested and track-replace flows through the real
 * MainActivity under Robolectric, each test against a fresh BiliStubServer started in startStub.
 * Tests reach the activity-scoped AppViewModel through vm(), start work by clicking Compose nodes
 * or by calling the view model directly, then poll its state flows with until, which advances the
 * main looper between checks. The recent, liked, not-interested, local-playlist and theme stores
 * hang off MelsanixApp.instance and outlive a test, so each test seeds what it needs and cleanUp
 * puts them back.
 */
package com.melsanix.mobile.ui

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.navigation.RootTab
import com.melsanix.mobile.ui.screens.SearchScreen
import com.melsanix.mobile.ui.theme.LocalVisualTheme
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BiliStubServer

@RunWith(RobolectricTestRunner::class)
class HomeSearchTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Replaced before every test; useStub closes the current instance before starting the next, so
     * the tests keep one stub open at a time.
     */
    private var stub = BiliStubServer()
    private val app get() = MelsanixApp.instance

    /**
     * ViewModelProvider returns the same AppViewModel for as long as the activity's store lives,
     * so repeated vm() calls in one test see the state the on-screen UI uses.
     */
    private fun vm() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    /**
     * Polls cond up to 400 times. Between checks it runs 20 ms of main-looper time, so coroutine
     * delays queued there fire, and sleeps 10 ms for work on other threads. That is at most 8 s of
     * looper time before the final assertTrue fails the test.
     */
    private fun until(cond: () -> Boolean) {
        repeat(400) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertTrue(cond())
    }

    /**
     * Starts and installs the new stub, then fetches guest cookies from it, so the cookies come
     * from the stub now in use rather than the one just closed.
     */
    private fun useStub(s: BiliStubServer) {
        stub.close()
        stub = s.start().install()
        runBlocking { app.biliApi.ensureGuestCookies() }
    }

    @Before fun startStub() = useStub(BiliStubServer())

    /**
     * DataStore files outlive a test in this process: put back what the tests changed. The view model's work ends first, and the
     * main looper runs on while the stores are written, so a store edit that the view model began on it ends (runBlocking would wait for ever).
     */
    @After fun cleanUp() {
        stub.close()
        // Playback is stopped before the store is cleared and the stores are reset.
        app.playerEngine.player.stop()
        rule.activity.viewModelStore.clear()
        val done = CoroutineScope(Dispatchers.IO).async {
            app.recent.clear()
            // Only the id that the replace tests add as a liked track is removed; other liked
            // entries stay.
            app.liked.remove("new")
            app.notInterested.tracks().forEach { app.notInterested.remove(it.id) }
            app.localPlaylists.list().forEach { app.localPlaylists.delete(it.id) }
            app.themePrefs.setVisualTheme(VisualTheme.Classic)
        }
        until { done.isCompleted }
        // The job has already completed here; await is there only to rethrow a failure from the
        // cleanup so that it fails the test.
        runBlocking { done.await() }
    }

    @Test
    fun homeShowsPlaylistsFavouritesAndRecentThenRemovesAndClears() {
        // Seeds two recent tracks and one local playlist, and requires signIn to return null. The
        // list is then expected to show the playlist, the default Bili folder and both recent
        // titles.
        runBlocking {
            app.recent.add(Track("BV1Ab4y1C7d1", "【原创】夏夜晚风"))
            app.recent.add(Track("BV1Ab4y1C7d2", "【原创】海边的信"))
            app.localPlaylists.create("通勤")
            assertNull(app.biliApi.signIn())
        }
        val vm = vm()
        vm.refreshHome()
        until { vm.home.value.playlists.isNotEmpty() && vm.home.value.recent.size == 2 }
        // Rows below the screen's end are brought in by scrolling the list.
        listOf("通勤", "默认收藏夹", "【原创】夏夜晚风", "【原创】海边的信").forEach {
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(it))
        }
        // Recent rows are listed newest first, so the first 移除 button removes BV1Ab4y1C7d2, added
        // last, and leaves only BV1Ab4y1C7d1.
        rule.onAllNodesWithContentDescription("移除")[0].performClick()
        until { vm.home.value.recent.map { it.id } == listOf("BV1Ab4y1C7d1") }
        rule.onNodeWithText("清空").performClick()
        until { vm.home.value.recent.isEmpty() }
        // Once 清空 has emptied the list, Home shows its empty-recent text in place of rows.
        rule.onNodeWithText("听过的歌会出现在这里").assertExists()
    }

    @Test
    fun homeControlsOpenSearchRecentAndFmAndListNewestFirst() {
        runBlocking {
            app.recent.add(Track("BV1Ab4y1C7d1", "【原创】夏夜晚风"))
            app.recent.add(Track("BV1Ab4y1C7d2", "【原创】海边的信"))
        }
        val vm = vm()
        // true selects the music zone, which the shown test expects as musicOnly; the 全站搜索 click
        // below must turn that off again.
        vm.toggleSearchPlatform(true)
        vm.refreshHome()
        // Recent reads newest first: d2 was added after d1, so it leads.
        until { vm.home.value.recent.map { it.id } == listOf("BV1Ab4y1C7d2", "BV1Ab4y1C7d1") }
        rule.onNodeWithText("全站搜索").performClick()
        rule.onNodeWithText("搜索歌曲、视频，或粘贴链接").assertExists()
        assertFalse(vm.search.value.musicOnly)
        rule.onNodeWithText("首页").performClick()
        rule.onNodeWithText("打开").performClick()
        // After 打开 on the FM card, the 私人 FM label is expected to be gone from the tree.
        rule.onNodeWithText("私人 FM").assertDoesNotExist()
        rule.onNodeWithText("首页").performClick()
        // 最近播放全部 lies below the visible rows, so the list is scrolled to it first; clicking it
        // switches the recommend screen to its Recent segment.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("最近播放全部"))
        rule.onNodeWithContentDescription("最近播放全部").performClick()
        until { vm.recommend.value.segment == RecommendSegment.Recent }
    }

    @Test
    fun homeRecentFollowsPlaysAndRefreshPlaysANewFeed() {
        val vm = vm()
        // A stub track plays out in a few hundred ms of looper time: SINGLE keeps it from moving on by itself.
        vm._playMode.value = PlayModeLabel.SINGLE
        rule.onNodeWithText("播放 / 下一首").performClick()
        // The first play is listed (its recent write follows the resolved play URL) before the second starts.
        until { vm.playback.value.current.let { it != null && vm.home.value.recent.firstOrNull()?.id == it.id } }
        // Snapshot of the feed that the two plays come from; the refresh below is checked against
        // it.
        val feed = vm.recommend.value.tracks
        rule.onNodeWithText("播放 / 下一首").performClick()
        // Both plays are listed while Home shows, the last first.
        until { vm.home.value.recent.map { it.id } == feed.take(2).map { it.id }.reversed() }
        rule.onNodeWithText("刷新推荐").performClick()
        // A refresh counts only when the new feed differs from the snapshot and playback has moved
        // to the new feed's first track.
        until { vm.recommend.value.tracks.let { it.isNotEmpty() && it != feed && vm.playback.value.current?.id == it[0].id } }
    }

    @Test
    fun leaderboardListsTheMusicZoneByViewsAndPlaysIt() {
        val vm = vm()
        rule.onNodeWithText("排行榜").performClick()
        // The expected leaderboard order as full ids: exactly these twelve, in this order.
        val ranking = listOf("d6", "d4", "d7", "d1", "e1", "e2", "d2", "d5", "d8", "d3", "d9", "e0").map { "BV1Ab4y1C7$it" }
        until { vm.playlistDetail.value.tracks.map { it.id } == ranking }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("【翻唱】晴天里的风筝"))
        rule.onNodeWithText("【翻唱】晴天里的风筝").performClick()
        // Tapping that row plays BV1Ab4y1C7d4, second in the ranking, and the queue holds the
        // whole ranking rather than the one track.
        until { vm.playback.value.current?.id == "BV1Ab4y1C7d4" }
        assertEquals(ranking, vm.playback.value.queue.map { it.id })
    }

    @Test
    fun searchTabSuggestsFindsAndCollects() {
        val vm = vm()
        rule.onNodeWithText("搜索").performClick()
        // The field is found by its placeholder text; typing into it is expected to bring
        // suggestions without a submit.
        rule.onNodeWithText("搜索歌曲、视频，或粘贴链接").performTextInput("晴天")
        until { vm.search.value.suggestions.isNotEmpty() }
        // Clicking the suggestion's title runs the search that fills results.
        rule.onNodeWithText("【翻唱】晴天里的风筝").performClick()
        until { vm.search.value.results.isNotEmpty() }
        rule.onNodeWithContentDescription("收藏").performClick()
        // The collect sheet loads its playlists first, then shows the track.
        until { vm.collect.value.track?.id == "BV1Ab4y1C7d4" }
    }

    @Test
    fun replaceATrackInTheQueueAndInALocalPlaylist() {
        val vm = vm()
        val old = Track("old", "旧歌")
        val new = Track("new", "新歌")
        // Queue and playback state are written straight into the view model's backing flows, so
        // the replace is tested without playing anything.
        vm._queueTracks.value = listOf(old, Track("c", "c"))
        vm._playback.value = PlaybackState(queue = vm._queueTracks.value)
        // With no playlist id the replace targets the queue, and beginning it puts the old title
        // into the search query.
        vm.beginReplaceTrack(old)
        assertEquals("旧歌", vm.trackReplace.value.oldTitle)
        assertEquals("旧歌", vm.search.value.query)
        vm.applyReplaceTrack(new)
        // The old track is swapped in place, so [old, c] becomes [new, c] both in queueTracks and
        // in the playback state's queue.
        assertEquals(listOf("new", "c"), vm.queueTracks.value.map { it.id })
        assertEquals(listOf("new", "c"), vm.playback.value.queue.map { it.id })
        assertFalse(vm.trackReplace.value.active)
        val pid = runBlocking { app.localPlaylists.create("歌单").also { app.localPlaylists.addTrack(it, old) } }
        // With a playlist id the same pair of calls edits that local playlist; the store is
        // written asynchronously, so the result is polled.
        vm.beginReplaceTrack(old, pid)
        vm.applyReplaceTrack(new)
        until { runBlocking { app.localPlaylists.tracks(pid) }.map { it.id } == listOf("new") }
    }

    @Test
    fun replaceInLikedAndRecentChangesTheirOwnStores() {
        val vm = vm()
        val old = Track("old", "旧歌")
        val new = Track("new", "新歌")
        runBlocking { app.liked.add(old); app.recent.add(old) }
        // sessionRecent is the view model's in-memory recent list; the recent replace must update
        // it as well as the recent store.
        vm.sessionRecent += old
        // The ids local-liked and recent send the replace to the liked and recent stores instead
        // of to a local playlist.
        vm.beginReplaceTrack(old, "local-liked")
        vm.applyReplaceTrack(new)
        until { runBlocking { app.liked.tracks() }.map { it.id }.let { "new" in it && "old" !in it } }
        vm.beginReplaceTrack(old, "recent")
        vm.applyReplaceTrack(new)
        until { runBlocking { app.recent.tracks() }.map { it.id }.let { "new" in it && "old" !in it } }
        assertEquals(listOf("new"), vm.sessionRecent.map { it.id })
    }

    @Test
    fun snackbarUndoTakesBackTheMarkItAnnounced() {
        val vm = vm()
        vm.toggleNotInterested(Track("BV1Ab4y1C7d5", "【翻唱】月光小夜曲"))
        // The second mark waits until the first is stored, so the two are made in a known order.
        until { vm.notInterestedTracks.value.size == 1 }
        vm.toggleNotInterested(Track("BV1Ab4y1C7d4", "【翻唱】晴天里的风筝"))
        until { vm.notInterestedTracks.value.size == 2 }
        // 撤销 takes back only the latest mark, BV1Ab4y1C7d4, and leaves the first.
        rule.onNodeWithText("撤销").performClick()
        until { vm.notInterestedTracks.value.map { it.id } == listOf("BV1Ab4y1C7d5") }
    }

    @Test
    fun notInterestedListUndoesAndPlays() {
        val vm = vm()
        lateinit var nav: NavHostController
        rule.runOnUiThread {
            // Replaces the activity's content with a NavHost that starts on the not-interested
            // route and holds an empty Recommend destination, so the navigation that a list click
            // causes can be read from nav.
            rule.activity.setContent {
                nav = rememberNavController()
                val tracks = vm.notInterestedTracks.collectAsState()
                NavHost(nav, "not_interested") {
                    // NotInterestedRoute returns the destination content, which is invoked here
                    // with the composable's scope and back-stack entry.
                    composable("not_interested") { NotInterestedRoute(nav, vm, false, tracks)(this, it) }
                    composable(RootTab.Recommend.route) {}
                }
            }
        }
        val t = Track("BV1Ab4y1C7d5", "【翻唱】月光小夜曲")
        vm.toggleNotInterested(t)
        // Waiting for the undo action makes sure the snackbar with 撤销 is up before it is clicked.
        until { vm.actionToast.value?.actionId == "undo_not_interested" }
        rule.onNodeWithText("撤销").performClick()
        until { vm.notInterestedTracks.value.isEmpty() }
        vm.toggleNotInterested(t)
        until { vm.notInterestedTracks.value.isNotEmpty() }
        // Clicking a listed track is expected to navigate to the Recommend route.
        rule.onNodeWithText("【翻唱】月光小夜曲").performClick()
        until { nav.currentDestination?.route == RootTab.Recommend.route }
    }

    @Test
    fun canvasThemeDrawsTheLiquidHomeAndSearch() {
        // Recent is seeded and the Canvas theme stored before vm() first builds the view model.
        runBlocking { app.recent.add(Track("BV1Ab4y1C7d1", "【原创】夏夜晚风")); app.themePrefs.setVisualTheme(VisualTheme.Canvas) }
        runBlocking { assertNull(app.biliApi.signIn()) }
        val vm = vm()
        vm.refreshHome()
        until { vm.home.value.recent.isNotEmpty() && vm.home.value.playlists.isNotEmpty() }
        // The Canvas home counts as drawn once 随机播放 appears; the rule's waitUntil allows 5 s.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("随机播放").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("导入"))
        // 导入 on the Canvas home opens the import sheet.
        rule.onNodeWithText("导入").performClick()
        until { vm.importPlaylist.value.visible }
        // The Canvas chrome has no tab bar here: the search screen is shown alone under the Canvas theme.
        rule.runOnUiThread {
            rule.activity.setContent {
                CompositionLocalProvider(LocalVisualTheme provides VisualTheme.Canvas) {
                    SearchScreen(vm.search.collectAsState().value, vm::onSearchQueryChange, vm::submitSearch, onPick = {}, onCollect = {},
                        onSuggestionClick = vm::applySearchSuggestion, onLoadMore = vm::loadMoreSearch)
                }
            }
        }
        vm.applySearchSuggestion("夏夜")
        // The suggestion 夏夜 is expected to give four results, and the list to reach the count line
        // 共 4 条.
        until { vm.search.value.results.size == 4 }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("共 4 条"))
    }

    @Test
    fun searchFallbacksAsTheViewModelShowsThem() {
        val vm = vm()
        // Sets the query, submits it and waits for isSearching to drop, so each assertion below
        // sees one finished search.
        fun search(q: String) {
            vm.onSearchQueryChange(q)
            vm.submitSearch()
            until { !vm.search.value.isSearching }
        }
        search("晴天 风筝!") // the plain search misses; the signed (wbi) search drops the '!' and finds it
        assertEquals(listOf("BV1Ab4y1C7d4"), vm.search.value.results.map { it.id })
        assertNull(vm.search.value.message)
        search("晴天 雨伞") // no direct hit: a search suggestion finds it
        assertEquals(listOf("BV1Ab4y1C7d4"), vm.search.value.results.map { it.id })
        assertEquals("已为你搜索「【翻唱】晴天里的风筝」", vm.search.value.message)
        search("夏夜,晚风") // no suggestion either: the keyword without punctuation
        assertEquals(3, vm.search.value.results.size)
        assertEquals("已为你搜索「夏夜晚风」", vm.search.value.message)
        search("没有这首歌")
        assertTrue(vm.search.value.results.isEmpty())
        assertEquals("没有找到「没有这首歌」相关的结果", vm.search.value.message)
        vm.onSearchQueryChange("夏夜")
        vm.toggleSearchPlatform(true) // the music zone leaves out the game video
        // Toggling the platform reruns the current query with no submit; the wait covers that new
        // search.
        until { !vm.search.value.isSearching }
        assertEquals(setOf("BV1Ab4y1C7d1", "BV1Ab4y1C7d7", "BV1Ab4y1C7e2"), vm.search.value.results.map { it.id }.toSet())
    }

    @Test
    fun loadMorePagesUntilTheLastPage() {
        // Copies the stub's catalog and appends 25 clones of its first video, with ids
        // BV1Zz4y1C701 to BV1Zz4y1C725, aids 180001 to 180025 and titles 测试曲 1 to 测试曲 25.
        val catalog = JSONObject(BiliStubServer.loadCatalog())
        val videos = catalog.getJSONArray("videos")
        val base = videos.getJSONObject(0)
        for (i in 1..25) {
            // Each clone is parsed from base's text, so the puts change only the copy and base
            // stays as it was.
            videos.put(JSONObject(base.toString()).put("bvid", "BV1Zz4y1C7%02d".format(i)).put("aid", 180000 + i).put("title", "测试曲 $i"))
        }
        useStub(BiliStubServer(catalog.toString()))
        val vm = vm()
        vm.onSearchQueryChange("测试曲")
        vm.submitSearch()
        // The first page holds 20 of the 25 matches, so hasMore is set and total is 25.
        until { vm.search.value.results.size == 20 }
        assertTrue(vm.search.value.hasMore)
        assertEquals(25, vm.search.value.total)
        vm.loadMoreSearch()
        // The second page brings the other 5 (20 + 5 = 25), with no duplicate ids and hasMore
        // cleared.
        until { vm.search.value.results.size == 25 && !vm.search.value.loadingMore }
        assertFalse(vm.search.value.hasMore)
        assertEquals(25, vm.search.value.results.map { it.id }.toSet().size)
        vm.loadMoreSearch()
        // On the last page loadMoreSearch starts no load, so loadingMore is false at once, without
        // a wait.
        assertFalse(vm.search.value.loadingMore)
    }

    @Test
    fun pastedLinkListsTheVideoPartsAndOtherTextIsRefused() {
        val vm = vm()
        // The text around the link is ignored, and the p=1 parameter still lists all three parts
        // of the video, with ids ending _p1 to _p3.
        vm.onSearchQueryChange("看看这个 https://www.bilibili.com/video/BV1Ab4y1C7d3?p=1")
        vm.submitSearch()
        until { !vm.search.value.isSearching && vm.search.value.results.isNotEmpty() }
        assertEquals(listOf("BV1Ab4y1C7d3_p1", "BV1Ab4y1C7d3_p2", "BV1Ab4y1C7d3_p3"), vm.search.value.results.map { it.id })
        vm.onSearchQueryChange("随便一段文字")
        // submitPastedLink on text with no video link sets the toast at once instead of searching.
        vm.submitPastedLink()
        assertEquals("没有识别到视频链接", vm.toast.value)
    }
}
