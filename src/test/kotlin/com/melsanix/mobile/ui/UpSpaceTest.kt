/*
 * Runs two Robolectric tests of AppViewModel's uploader-space flow, with BiliStubServer serving
 * the Bilibili calls. The server is started and pointed at by each test instance's field, and
 * closed after the test. The first test renders only UpSpaceRouteContent inside a NavHost, opens
 * uploader 3001 and checks the profile, grid rows and a season's videos. It then saves that season
 * as a local playlist, checking both the toast and the stored track count. The second test drives
 * toggleUpFollow with no UI and checks that following needs sign-in and that each toggle moves the
 * follower count by one.
 */
package com.melsanix.mobile.ui

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BiliStubServer

@RunWith(RobolectricTestRunner::class)
class UpSpaceTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own server. Field
     * initialisers run before the rule launches MainActivity, so the melsanix.bili.base property
     * is already set when the app starts.
     */
    private val stub = BiliStubServer().start().install()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Closing clears the base property only while it still names this server, then stops the
     * server.
     */
    @After fun stop() = stub.close()

    private val app get() = MelsanixApp.instance

    private fun model() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    private fun until(cond: () -> Boolean) {
        // Polls up to 250 times, about 5 s of sleeping in all. On each pass it idles the main
        // looper so posted work and state updates run, then sleeps 20 ms. The final assert fails
        // the test if the condition never came true.
        repeat(250) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    private fun AppViewModel.openUp(mid: String) {
        openUpSpace(Track("BV1Ab4y1C7d1", "", artist = "", ownerMid = mid))
        until { upSpace.value.profile != null }
    }

    @Test
    fun upSpaceShowsProfileSeasonsAndWorksAndSavesACollection() {
        val vm = model()
        rule.runOnUiThread {
            rule.activity.setContent {
                val nav = rememberNavController()
                NavHost(nav, "up_space") {
                    // UpSpaceRouteContent returns a composable lambda, which is called here with
                    // the destination's scope and back-stack entry.
                    composable("up_space") { UpSpaceRouteContent(vm, nav, true, vm.upSpace.collectAsState())(this, it) }
                }
            }
        }
        vm.openUp("3001")
        rule.onNodeWithText("UID 3001 · 粉丝 12800", substring = true).assertExists()
        val grid = rule.onNode(hasScrollToIndexAction())
        // Scrolling the lazy grid to each text fails if that text never appears. This checks that
        // the series row, a video, the page line (page 1 of about 1, 5 items) and the season name
        // are all reachable.
        listOf("翻唱系列", "【原创】夏夜晚风", "第 1 页 / 约 1 页 · 5 个", "夏日原创合集").forEach { grid.performScrollToNode(hasText(it)) }
        rule.onNodeWithText("夏日原创合集").performClick()
        until { !vm.upSpace.value.seasonLoading }
        rule.onNodeWithText("【原创】海边的信").assertExists()
        rule.onNodeWithText("存为歌单").performClick()
        until { vm.toast.value != null }
        assertEquals("已存为歌单「夏日原创合集」· 3 首", vm.toast.value)
        // single throws unless exactly one stored playlist has this title, so saving twice would
        // also fail here.
        assertEquals(3, runBlocking { app.localPlaylists.list() }.single { it.title == "夏日原创合集" }.tracks.size)
        // Two nodes read "返回". Clicking the second must lead back to the page listing "合集与系列".
        rule.onAllNodesWithText("返回")[1].performClick()
        rule.onNodeWithText("合集与系列").assertExists()
    }

    @Test
    fun followNeedsLoginAndKeepsTheCount() {
        val vm = model()
        vm.openUp("3001")
        vm.toggleUpFollow()
        until { vm.toast.value != null }
        // Before sign-in the toggle only shows the login toast and leaves isFollowing false.
        assertEquals("请先登录 B 站" to false, vm.toast.value to vm.upSpace.value.profile!!.isFollowing)
        runBlocking { app.biliApi.signIn() }
        fun toggle(following: Boolean, follower: Long) {
            // Clearing the toast first makes the wait below see only the toast from this toggle.
            vm._toast.value = null
            vm.toggleUpFollow()
            until { vm.toast.value != null }
            assertEquals(following to follower, vm.upSpace.value.profile!!.let { it.isFollowing to it.follower })
        }
        // Following adds one to the catalogue's 12800 followers, and unfollowing takes it back.
        toggle(true, 12801)
        toggle(false, 12800)
        vm.clearUpSpace()
        vm.openUp("3002")
        // Uploader 3002 reads as followed without any toggle, so this state comes from the
        // server's follow list.
        assertTrue(vm.upSpace.value.profile!!.isFollowing)
    }
}
