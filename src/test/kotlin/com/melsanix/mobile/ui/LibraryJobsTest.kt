/*
 * Runs the library and playlist screens of MainActivity against a BiliStubServer whose catalog
 * gives one folder 50 hidden items. JUnit builds a new test instance per test, so each test gets
 * its own stub, started with the instance and closed in stop, while clean resets the stored theme
 * and local playlists beforehand. Tests press controls through click, which fires the semantics
 * OnClick action rather than a touch, and wait on AppViewModel state through await, which advances
 * the main looper between checks and fails with the name of the step that never came true.
 */
package com.melsanix.mobile.ui

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BiliStubServer

/** Library, playlist detail, the Bili favourites list, the collect sheet and playlist import. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class LibraryJobsTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Folder 7003 holds 1 video and 50 hidden items: two pages of 40.
    private val stub = BiliStubServer(
        JSONObject(BiliStubServer.loadCatalog()).apply {
            // Only index 2 of the folders array changes; its 50 hidden items are what the page and
            // clean-up assertions below count.
            getJSONArray("folders").getJSONObject(2).put("invalid", JSONObject().put("hidden", 50))
        }.toString(),
    ).start().install()
    private val app get() = MelsanixApp.instance

    // DataStore files outlive one test in this JVM: start each test from the Classic theme and no playlists.
    @Before
    fun clean() = runBlocking {
        app.themePrefs.setVisualTheme(VisualTheme.Classic)
        app.localPlaylists.list().forEach { app.localPlaylists.delete(it.id) }
    }

    @After
    fun stop() = stub.close()

    /**
     * Returns the same activity-scoped view model on every call, so vm() inside an await reads the
     * state the screen uses.
     */
    private fun vm() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    /**
     * Up to 2000 rounds of 20 ms looper time and a 5 ms sleep, so at most 40 s of looper time,
     * then error names the step that timed out.
     */
    private fun await(what: String, ok: () -> Boolean) {
        repeat(2000) {
            if (ok()) return
            // Coroutine delays on the main looper run on its clock: advance it.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(5)
        }
        error("timed out: $what")
    }

    // The click action itself: touch timing breaks once the looper clock has been advanced.
    private fun click(text: String) {
        // The tab bar comes last in the tree (Home has a chip of the same name).
        rule.onAllNodesWithText(text).let { if (text == "音乐库") it.onLast() else it[0] }.performSemanticsAction(SemanticsActions.OnClick)
        // Lets the recomposition caused by the click finish before the next node lookup.
        rule.waitForIdle()
    }

    private fun login(vm: AppViewModel) {
        vm.requestLogin(MusicSourceType.BILIBILI)
        // Login is expected to bring exactly three Bili folders into the library; later steps open
        // them by title.
        await("login") { vm.library.value.biliPlaylists.size == 3 }
    }

    @Test
    fun libraryLogsInAndCreatesAPlaylist() {
        click("音乐库")
        rule.onNodeWithText("登录 B 站同步收藏").assertExists()
        click("去登录")
        await("folders") { vm().library.value.biliLoggedIn }
        rule.waitForIdle()
        rule.onNodeWithText("旧收藏", useUnmergedTree = true).assertExists()
        click("新建")
        rule.onNode(hasSetTextAction()).performTextInput("通勤路上")
        click("创建")
        await("created") { vm().library.value.localPlaylists.any { it.title == "通勤路上" } }
        rule.waitForIdle()
        rule.onNodeWithText("通勤路上", useUnmergedTree = true).assertExists()
        // The Canvas theme draws the liquid library: pin tiles, then the same lists.
        runBlocking { app.themePrefs.setVisualTheme(VisualTheme.Canvas) }
        // The theme is switched through the stored preference, and the Canvas library counts as
        // drawn once the 3 个 count text shows.
        await("canvas") { rule.onAllNodesWithText("3 个").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("通勤路上", useUnmergedTree = true).assertExists()
        // Its create sheet stays above the floating tab bar, so a touch on 创建 reaches it.
        click("新建")
        rule.onNode(hasSetTextAction()).performTextInput("晨跑")
        // performClick sends a real touch at the node's centre instead of calling the action, so
        // the await below passes only if the button receives it.
        rule.onNodeWithText("创建").performClick()
        await("created in canvas") { vm().library.value.localPlaylists.any { it.title == "晨跑" } }
    }

    @Test
    fun biliFolderDetailPagesByFortyAndCleansInvalid() {
        val vm = vm()
        login(vm)
        click("音乐库")
        click("旧收藏")
        await("page 1") { vm.playlistDetail.value.tracks.size == 40 }
        // The folder holds 1 + 50 = 51 items: page 1 shows 40, and the header states page 1, 40 on
        // it, 51 in all.
        rule.onNodeWithText("第 1 页 · 本页 40 首 · 共 51 首").assertExists()
        vm.loadPlaylistNextPage()
        await("page 2") { vm.playlistDetail.value.page == 2 }
        // Page 2 holds the remaining 51 − 40 = 11.
        assertEquals(11, vm.playlistDetail.value.tracks.size)
        vm.loadPlaylistPrevPage()
        // loadingMore has to clear as well, so the 40 tracks counted are the reloaded page 1.
        await("back to 1") { vm.playlistDetail.value.page == 1 && !vm.playlistDetail.value.loadingMore }
        assertEquals(40, vm.playlistDetail.value.tracks.size)
        click("更多")
        click("清理失效视频")
        // Cleaning invalid videos drops the 50 hidden ones, leaving a total of 1.
        await("cleaned") { vm.playlistDetail.value.total == 1 }
    }

    @Test
    fun biliFavListCleansEveryFolder() {
        val vm = vm()
        login(vm)
        click("音乐库")
        click("B站收藏")
        click("清理全部失效")
        // The clean-up of every folder is read from Home's playlist summary, where folder 7003
        // falls to 1 track, and the list then shows 1 首.
        await("cleaned all") { vm.home.value.playlists.first { it.id == "7003" }.trackCount == 1 }
        rule.waitForIdle()
        rule.onNodeWithText("1 首").assertExists()
    }

    @Test
    fun collectSheetAddsASeriesLocallyAndATrackToTheSmallestBiliFolder() {
        val vm = vm()
        // A track whose bvid names a three-part video, as seriesCount checks below.
        val series = Track("BV1Ab4y1C7d3", "蝉鸣与单车", bvid = "BV1Ab4y1C7d3")
        vm.openCollectSheet(series, openBiliTab = true)
        await("sheet") { vm.collect.value.visible }
        rule.onNodeWithText("请先登录 B 站").assertExists()
        click("去登录")
        // The sheet opened on the Bili tab asks for login first; logging in from it loads the
        // three folders.
        await("folders") { vm.collect.value.biliFolders.size == 3 }
        // The default folder is the one with the fewest items; the video has 3 parts.
        assertEquals("7002", vm.collect.value.selectedBiliFolderId)
        assertEquals(3, vm.collect.value.seriesCount)
        // Collecting the series is expected to add all three parts, so the stub's count for 7002
        // becomes 3.
        vm.collectToSelectedBiliFolder()
        await("faved") { !vm.collect.value.visible }
        assertTrue(runBlocking { app.biliApi.favFolders() }.first { it.id == "7002" }.count == 3)
        val pid = runBlocking { app.localPlaylists.create("合集") }
        vm.openCollectSheet(series)
        await("sheet again") { vm.collect.value.visible && vm.collect.value.localPlaylists.isNotEmpty() }
        // 整个合集 adds every part of the series to the local playlist, three tracks.
        click("整个合集")
        await("series") { runBlocking { app.localPlaylists.tracks(pid) }.size == 3 }
        // A track with no bvid is not expanded: expandIfSeries returns a list of one.
        assertEquals(1, runBlocking { vm.expandIfSeries(Track("local-x", "无 bvid")) }.size)
    }

    @Test
    fun importMatchesFiftyAtATimeThenContinuesAndSaves() {
        val vm = vm()
        vm.openImportPlaylistSheet()
        rule.waitForIdle()
        // 51 lines: 50 that match nothing, then one that the stub can match.
        val lines = (1..50).joinToString("\n") { "不存在的歌$it - 无名" } + "\n夏夜晚风 - 南风乐队"
        rule.onNodeWithText("导入歌单").assertExists()
        vm.onImportPlaylistInput(lines)
        click("解析并匹配")
        await("paused") { vm.importPlaylist.value.paused }
        // Matching pauses after the first 50 lines with none matched and waits for 继续匹配.
        assertEquals(50 to 0, vm.importPlaylist.value.done to vm.importPlaylist.value.matched.size)
        click("继续匹配")
        // Continuing matches the 51st line and saves a playlist; busy must drop so the counts
        // below are final.
        await("saved") { vm.importPlaylist.value.savedPlaylistId != null && !vm.importPlaylist.value.busy }
        val saved = runBlocking { app.localPlaylists.tracks(vm.importPlaylist.value.savedPlaylistId!!) }
        assertEquals(1, saved.size)
        // The 50 unmatched lines are kept as missing, and only the one match is saved.
        assertEquals(50, vm.importPlaylist.value.missing.size)
    }

    @Test
    fun aBlankNameCreatesNoPlaylist() {
        click("音乐库")
        click("新建")
        // 创建 with the field still empty shows the error and stores nothing.
        click("创建")
        rule.onNodeWithText("歌单名不能为空").assertExists()
        assertTrue(runBlocking { app.localPlaylists.list() }.isEmpty())
    }

    @Test
    fun anImportWithNoMatchSavesNoPlaylistAndSaysSo() {
        val vm = vm()
        vm.openImportPlaylistSheet()
        vm.onImportPlaylistInput("不存在的歌 - 无名")
        click("解析并匹配")
        // A single unmatched line ends matching with done at 1 and busy cleared before the message
        // is checked.
        await("matched") { vm.importPlaylist.value.done == 1 && !vm.importPlaylist.value.busy }
        rule.onNodeWithText("没有匹配到任何一首（未匹配 1 首），未创建歌单").assertExists()
        assertTrue(runBlocking { app.localPlaylists.list() }.isEmpty())
    }
}
