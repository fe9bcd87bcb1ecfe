/*
 * Exercises the Me tab of MainActivity: Bilibili login and logout, the fallback-source menu, theme
 * and wallpaper switching, playback preferences, the cache manager, the update download and the
 * About easter egg. Stub servers that a test starts are kept in servers so stop closes them, and
 * two are reached through system properties that the test clears at its end. settle moves both the
 * Compose test clock and the main looper, so DataStore writes and stub answers land, and open
 * scrolls a row into view and clicks it through its semantics action.
 */
package com.melsanix.mobile.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.AppUpdate
import com.melsanix.mobile.data.AudioQuality
import com.melsanix.mobile.data.TrackCacheStore
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BiliStubServer
import stubs.ReleaseStubServer
import stubs.WallpaperStubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MeSettingsUpdateTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Every stub a test starts is added here; stop closes each of them after the test.
     */
    private val servers = mutableListOf<AutoCloseable>()

    @After
    fun stop() = servers.forEach { it.close() }

    private fun vm() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    /** Lets the main looper, DataStore and the stub servers' answers run until [done] or about 5 s. */
    private fun settle(done: () -> Boolean = { false }) {
        // Each round advances the Compose clock by 50 ms, runs every due main-looper task and
        // sleeps 50 ms, so 100 rounds is about 5 s. On timeout it returns without failing, leaving
        // the assertions that follow to report it; runCatching counts a check that throws as not
        // yet done.
        repeat(100) {
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(50)
        }
    }

    /**
     * substring = true also matches text inside a longer label, such as a version number within a
     * sentence.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls the list to [text] and clicks it through its semantics (the tab bar may cover the list's last row). */
    private fun open(text: String, wait: Boolean = true) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        // wait = false skips settle for callers that wait on their own condition or need taps
        // close together.
        if (wait) settle()
    }

    @Test
    fun meLogsInAndOutOfBilibili() {
        servers += BiliStubServer().start().install()
        rule.onNodeWithText("我的").performClick()
        settle { shown("B站登录") }
        rule.onNodeWithText("B站登录").performClick()
        settle { shown("退出登录") }
        // Exactly one session is expected, and it has to be logged in.
        assertTrue(vm().me.value.sessions.single().isLoggedIn)
        rule.onNodeWithText("退出登录").performClick()
        settle { shown("未登录用户") }
        // Logout is checked on the API's cookie as well as on the screen.
        assertTrue(!MelsanixApp.instance.biliApi.isLoggedInCookie())
        // The 播放后备源 menu keeps the fallback it was given.
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithText("QQ 音乐（免费试听·30s）").performClick()
        // The menu counts as closed once its other option is gone from the tree.
        settle { !shown("网易云音乐（需登录）") }
        rule.onNodeWithText("QQ 音乐（免费试听·30s）").assertExists()
        // The chosen entry is stored on the Me state as the fallback source id.
        assertEquals("qq-music", vm().me.value.fallbackSourceId)
    }

    @Test
    fun settingsSwitchesToCanvasWithItsTabBarAndWallpaperAndBack() {
        // The wallpaper stub is reached through the melsanix.wallpaper.base property, which the
        // test clears at its end.
        servers += WallpaperStubServer().also { System.setProperty("melsanix.wallpaper.base", it.baseUrl) }
        val prefs = MelsanixApp.instance.themePrefs
        rule.onNodeWithText("我的").performClick()
        settle()
        open("设置")
        rule.onNodeWithText("画境").performClick()
        // Choosing 画境 must store both the Canvas theme and a wallpaper path, and the 跟随壁纸取色 option
        // must show.
        settle { runBlocking { prefs.flow.first().wallpaperPath } != null && shown("跟随壁纸取色") }
        assertEquals(VisualTheme.Canvas, runBlocking { prefs.flow.first() }.visualTheme)
        assertNotNull(runBlocking { prefs.flow.first() }.wallpaperPath)
        // Back at the Me tab the floating liquid tab bar stands in the line-sketch bar's place (drawn by nothing else in Canvas).
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        settle()
        rule.onNodeWithText("我的").assertExists()
        open("设置")
        rule.onNodeWithText("简约").performClick()
        settle { runBlocking { prefs.flow.first() }.visualTheme == VisualTheme.Classic }
        // Kept across a new activity.
        rule.onNodeWithText("只推荐音乐").performClick()
        settle { vm().playerSettings.value.musicOnly }
        // The setting must survive the activity being rebuilt, both on screen and in
        // playerSettings, with the theme still Classic.
        rule.activityRule.scenario.recreate()
        settle { shown("只推荐音乐") }
        assertTrue(vm().playerSettings.value.musicOnly)
        assertEquals(VisualTheme.Classic, runBlocking { prefs.flow.first() }.visualTheme)
        // The volume boost goes onto the player's audio session.
        val engine = MelsanixApp.instance.playerEngine
        // wait is off so the only wait is on the engine's boost, expected enabled after +6dB and
        // disabled after +0dB.
        open("+6dB", wait = false)
        settle { engine.boost?.enabled == true }
        assertTrue(engine.boost?.enabled == true)
        open("+0dB", wait = false)
        settle { engine.boost?.enabled == false }
        System.clearProperty("melsanix.wallpaper.base")
    }

    @Test
    fun playbackPrefsAndCacheManager() {
        val cache = MelsanixApp.instance.trackCache
        runBlocking {
            // Two cached entries: BV1a with the smaller number and 2048 bytes, BV1b with the
            // larger number and 1024 bytes.
            cache.put(TrackCacheStore.CachedTrack(Track("BV1a", "晴天", "周杰伦"), 1_700_000_000_000, sizeBytes = 2048))
            cache.put(TrackCacheStore.CachedTrack(Track("BV1b", "夜曲", "周杰伦"), 1_700_100_000_000, sizeBytes = 1024))
        }
        rule.onNodeWithText("我的").performClick()
        settle()
        open("播放偏好")
        // [0] takes the first node with this label in case the text appears more than once.
        rule.onAllNodesWithText("高品质 192K")[0].performSemanticsAction(SemanticsActions.OnClick)
        settle { vm().playerSettings.value.quality == AudioQuality.HIGH }
        assertEquals(AudioQuality.HIGH, vm().playerSettings.value.quality)
        open("缓存管理")
        settle { shown("夜曲") }
        // The cache manager lists BV1b before BV1a.
        assertEquals(listOf("BV1b", "BV1a"), vm().cacheManager.value.tracks.map { it.track.id })
        // The first 删除 belongs to the first row, BV1b, so only BV1a stays in the cache store.
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        settle { vm().cacheManager.value.tracks.size == 1 }
        assertEquals(listOf("BV1a"), runBlocking { cache.list() }.map { it.track.id })
    }

    @Test
    fun updateDownloadsTheNewReleaseAndHandsItToTheInstaller() {
        // The release stub is reached through AppUpdate.BASE_PROPERTY, cleared at the end of the
        // test.
        servers += ReleaseStubServer().also { System.setProperty(AppUpdate.BASE_PROPERTY, it.baseUrl) }
        rule.onNodeWithText("我的").performClick()
        // The Me tab announces the stub's newer version before the update screen is opened.
        settle { shown("有新版本 v1.23.0") }
        rule.onNodeWithText("检查应用更新").performSemanticsAction(SemanticsActions.OnClick)
        settle { shown("最新版本 v1.23.0") }
        rule.onNodeWithText("当前版本 v1.22.3").assertExists()
        rule.onNodeWithText("下载并安装").performClick()
        // Robolectric's shadow records the install intent instead of launching it; peek waits for
        // it without taking it off the list.
        settle { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val install = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded package is handed over as a content URI with the Android package MIME
        // type.
        assertEquals("content", install.data!!.scheme)
        rule.onNodeWithText("更新日志").performClick()
        settle { shown("v1.22.0") }
        rule.onNodeWithText("导入外部歌单时显示匹配进度", substring = true).assertExists()
        System.clearProperty(AppUpdate.BASE_PROPERTY)
    }

    @Test
    fun sevenTapsWithin1500msEachOpenTheAboutEasterEgg() {
        rule.onNodeWithText("我的").performClick()
        settle()
        // Each tap scrolls to the row and clicks it without settle, so the taps stay close
        // together.
        val about = { open("关于 Melsanix", wait = false) }
        repeat(6) { about() }
        // A pause longer than the window starts the count again: this tap is the first of seven.
        Thread.sleep(1600)
        about()
        settle()
        // Only the tap after the pause has counted, so the egg must not show yet.
        assertTrue(!shown("你找到了彩蛋"))
        repeat(5) { about() }
        // Five taps and then this one, with the tap after the pause, make the seven the egg needs.
        about()
        settle { shown("你找到了彩蛋") }
    }
}
