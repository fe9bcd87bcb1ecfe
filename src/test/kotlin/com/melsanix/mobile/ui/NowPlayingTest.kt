/*
 * Drives the now-playing and fullscreen video pages under Robolectric against a stub server,
 * checking likes, sharing, screen-on, brightness, series playback, touch gestures and the
 * play-source sheet. Tests set a current track straight on the shared AppViewModel's mutable
 * flows. They then either replace the activity's content with a bare NavHost through show, or
 * render FullscreenVideoScreen directly. The compose clock and the main looper advance separately,
 * so settle moves both in 20 ms steps until a condition holds or its time runs out. The stub
 * server starts with the test object and is closed after each test.
 */
package com.melsanix.mobile.ui

import android.os.Looper
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.screens.FullscreenVideoScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BiliStubServer
import java.time.Duration

/**
 * A fixed screen size and density keep the layouts, and the fractions of width and height used for
 * touches, the same from run to run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class NowPlayingTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Starts as a field initializer, so the server is up before any test body runs, and close
     * shuts it after the test.
     */
    private val bili = BiliStubServer().start().install()
    /**
     * Lazy because rule.activity exists only once the rule has launched the activity; the provider
     * hands back the activity's one AppViewModel, so the composed pages and the assertions read
     * the same state.
     */
    private val vm by lazy { ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java] }
    // The stub's video in three parts, as the catalogue has it.
    private val threeParts = Track("BV1Ab4y1C7d3", "【原创】蝉鸣与单车 完整版", "林七音乐", bvid = "BV1Ab4y1C7d3", cid = "1700031", ownerMid = "3001")

    @After
    fun close() = bili.close()

    /**
     * Returns as soon as until() holds or after ms of wall-clock time, without failing on timeout,
     * so callers assert afterwards. With the default until it always runs the whole 1500 ms. The 5
     * ms real sleep gives work off the main thread, such as stub-server calls, time to finish
     * between steps.
     */
    private fun settle(ms: Long = 1500, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            rule.mainClock.advanceTimeBy(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** The two routes as the root joins them, on their own NavHost. */
    /** Video mode on, [track] current, the now-playing page shown. */
    private fun showVideo(track: Track) {
        // The preference is written first, and settle waits until playerSettings shows videoMode
        // before the page is composed, so the page starts with video mode already on.
        runBlocking { MelsanixApp.instance.playerPrefs.setVideoMode(true) }
        vm._playback.value = PlaybackState(current = track)
        settle { vm.playerSettings.value.videoMode }
        show("now_playing")
    }

    /**
     * Swaps the activity's content for a NavHost whose start destination is route; the content
     * lambdas that MelsanixRootNowPlayingContent and FullscreenContent return are invoked with the
     * NavHost's scope and back-stack entry.
     */
    private fun show(route: String) = rule.activity.setContent {
        val nav = rememberNavController()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val pb = vm.playback.collectAsState()
        val rec = vm.recommend.collectAsState()
        val ps = vm.playerSettings.collectAsState()
        // This one false state is passed for every Boolean state parameter below, so all of them
        // share a single value.
        val flag = remember { mutableStateOf(false) }
        NavHost(nav, route) {
            composable("now_playing") {
                MelsanixRootNowPlayingContent(
                    remember { mutableStateOf(true) }, pb, vm, nav, context, "", scope, ps, flag, rec,
                    vm.playMode.collectAsState(), flag, flag, flag, vm.search.collectAsState(),
                )(this, it)
            }
            composable("fullscreen_video") { FullscreenContent(nav, vm, context, pb, rec, ps, flag, flag)(this, it) }
        }
    }

    @Test
    fun nowPlayingLikesSharesAndFindsTheOwnerFace() {
        // DataStore instances outlive a test under Robolectric: a track of its own keeps the like fresh.
        val t = threeParts.copy(id = "BV1Ab4y1C7d3_p1")
        vm._playback.value = PlaybackState(current = t)
        show("now_playing")
        rule.onNodeWithText("【原创】蝉鸣与单车 完整版").assertExists()
        rule.onNodeWithContentDescription("喜欢").performClick()
        // Returns once any toast is set, within 3 s; the text is then checked exactly.
        settle(3000) { vm.toast.value != null }
        assertEquals("已加入我喜欢", vm.toast.value)
        assertTrue(t.id in vm.recommend.value.likedIds)
        // The share text is the title, a dash, the artist and a video link built from the bvid.
        assertEquals("【原创】蝉鸣与单车 完整版 - 林七音乐 https://www.bilibili.com/video/BV1Ab4y1C7d3", vm.shareTextForCurrent())
        // The expected face URL ends in the track's ownerMid, 3001.
        assertEquals("https://i0.hdslb.com/bfs/face/up3001.jpg", runBlocking { vm.loadOwnerFace(threeParts) })
    }

    @Test
    fun videoModeKeepsTheScreenOnAndPlaysTheSeries() {
        showVideo(threeParts)
        rule.waitForIdle()
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is masked out rather than
        // compared.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        rule.onNodeWithContentDescription("合集连播").performClick()
        settle { vm.toast.value?.startsWith("合集连播 · 共") == true }
        // threeParts has cid 1700031, the first of the three parts, so the series starts at 1.
        assertEquals("合集连播 · 共 3 集（从第 1 集）", vm.toast.value)
        // A later part of the video starts the series at that part.
        vm.playSeriesContinuous(threeParts.copy(id = "BV1Ab4y1C7d3_p2", cid = "1700032"))
        // Waiting for the exact text skips the earlier toast still held in vm.toast; the series is
        // fetched again from the stub, hence the longer limit.
        settle(5000) { vm.toast.value == "合集连播 · 共 3 集（从第 2 集）" }
        assertEquals("合集连播 · 共 3 集（从第 2 集）", vm.toast.value)
    }

    @Test
    fun videoBrightnessGoesToTheWindowWhileTheVideoShows() {
        showVideo(threeParts)
        // A drag down on the left half dims the video.
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.25f, height * 0.3f), Offset(width * 0.25f, height * 0.7f), 400) }
        val window = rule.activity.window
        // Waits for both the view model's value to drop below 1 and the window attributes to match
        // it, since the two can be observed apart.
        settle { vm.videoBrightness.value < 1f && window.attributes.screenBrightness == vm.videoBrightness.value }
        assertTrue(vm.videoBrightness.value < 0.7f)
        assertEquals(vm.videoBrightness.value, window.attributes.screenBrightness)
        // Clearing the content removes the video page, after which the window must be back to
        // BRIGHTNESS_OVERRIDE_NONE, the system brightness.
        rule.activity.setContent { }
        rule.waitForIdle()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
    }

    @Test
    fun playSeriesOfAOnePartVideoPlaysItsSeasonInOrder() {
        // A one-part video with no cid; the series comes from its season.
        showVideo(Track("BV1Ab4y1C7d2", "【原创】海边的信", "林七音乐", bvid = "BV1Ab4y1C7d2"))
        rule.onNodeWithContentDescription("合集连播").performClick()
        settle(5000) { vm.toast.value?.startsWith("合集连播 · 共") == true }
        // This video is the second of the season's three, so the toast reads from 2.
        assertEquals("合集连播 · 共 3 集（从第 2 集）", vm.toast.value)
        assertEquals(listOf("BV1Ab4y1C7d1", "BV1Ab4y1C7d2", "BV1Ab4y1C7d3"), vm.queueTracks.value.map { it.bvid })
        assertEquals("林七音乐", vm.queueTracks.value.first().artist)
    }

    @Test
    fun fullscreenDoubleTapLikesTheCurrentTrack() {
        vm._playback.value = PlaybackState(current = threeParts)
        show("fullscreen_video")
        rule.onRoot().performTouchInput { doubleClick(center) }
        settle(5000) { threeParts.id in vm.recommend.value.likedIds }
        assertTrue(threeParts.id in vm.recommend.value.likedIds)
    }

    @Test
    fun holdInTheLowerHalfPlaysFastUntilReleased() {
        val speeds = mutableListOf<Float>()
        // Only the speed callback records anything; every other lambda does nothing.
        rule.activity.setContent {
            FullscreenVideoScreen(
                PlaybackState(current = threeParts), false, false, "标准", VideoGestureMode.BILIBILI, {}, {}, {}, {}, {}, {},
                {}, {}, {}, {}, {}, {}, {}, { speeds += it }, { 1f }, {},
            )
        }
        rule.waitForIdle()
        // A hold in the upper half does nothing; in the lower half it is 2x until the finger lifts.
        for (y in listOf(0.2f, 0.8f)) {
            rule.onRoot().performTouchInput { down(Offset(width / 3f, height * y)) }
            // 600 ms of holding is past a long press before the finger lifts.
            settle(600)
            rule.onRoot().performTouchInput { up() }
            settle(300)
        }
        assertEquals(listOf(2f, 1f), speeds)
    }

    @Test
    fun playSourceSheetListsThePartsAndPlaysTheChosenOne() {
        vm._playback.value = PlaybackState(current = threeParts)
        // No show call: the sheet is found in the activity's own content.
        vm.openPlaySourceSheet()
        settle(5000) { vm.playSource.value.sources.size == 3 }
        // Only the first part, whose cid matches the current track, is marked current.
        assertEquals(listOf(true, false, false), vm.playSource.value.sources.map { it.current })
        rule.onNodeWithText("P2 · 副歌").performClick()
        settle(3000) { vm.playback.value.current?.id == "BV1Ab4y1C7d3_p2" }
        // Choosing a part hides the sheet and puts all three parts in the queue.
        assertEquals(false, vm.playSource.value.visible)
        assertEquals("BV1Ab4y1C7d3_p2", vm.playback.value.current?.id)
        assertEquals(3, vm.queueTracks.value.size)
    }
}
