/*
 * Robolectric tests that start MainActivity through the Compose rule and check the tab bar, the
 * snackbar host and the diagnostics log. The snackbar test skips the UI that would raise a
 * message: it writes into AppViewModel's state flows and then looks for the text on screen. For
 * the undo action it also uses the app-wide notInterested store, holds the main clock while
 * tapping, and then pumps the main looper until the list empties. The diagnostics test finds the
 * log through a private field read by reflection, and it calls the default uncaught-exception
 * handler itself rather than letting a thread die.
 */
package com.melsanix.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.melsanix.mobile.data.Diagnostics
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import android.os.Looper
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Taken from the activity's ViewModelStore, so every call in one test returns the same
     * instance, and values written to its flows reach what the screen reads from that instance.
     */
    private fun model() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    @Test
    fun startShowsTheTabBarAndEachTabSwitches() {
        val labels = listOf("首页", "搜索", "正在播放", "音乐库", "我的")
        // Home's chips also show "音乐库": the tab bar's label is the last such node.
        labels.forEach { rule.onAllNodesWithText(it).onLast().assertIsDisplayed() }
        // Clicking in reverse leaves home, whose chips repeat "音乐库", before that label is clicked
        // through onNodeWithText, which needs exactly one match; the last click lands back on
        // "首页".
        labels.reversed().forEach {
            rule.onNodeWithText(it).performClick()
            rule.waitForIdle()
        }
        rule.onNodeWithText("首页").assertIsDisplayed()
    }

    @Test
    fun toastsReachTheSnackbarHost() {
        val vm = model()
        vm._toast.value = "已复制"
        rule.waitForIdle()
        rule.onNodeWithText("已复制").assertExists()
        // copy keeps the rest of the collect state, so only its toast changes.
        vm._collect.value = vm._collect.value.copy(toast = "已收藏")
        rule.waitForIdle()
        rule.onNodeWithText("已收藏").assertExists()
        val app = MelsanixApp.instance
        // The track goes into the store and into the view model's list, so the undo has an entry
        // to take out of both.
        runBlocking { app.notInterested.add(Track("BV1xx411c7mD", "晴天")) }
        vm._notInterestedTracks.value = runBlocking { app.notInterested.tracks() }
        // The clock is held so the snackbar's hold does not run out before the tap.
        rule.mainClock.autoAdvance = false
        // The action id picks what the tap on "撤销" does; here it has to remove the track from the
        // store, which the final assertion reads.
        vm._actionToast.value = AppViewModel.ActionToast("已减少推荐", "撤销", actionId = "undo_not_interested")
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("撤销").performClick()
        rule.mainClock.advanceTimeBy(500)
        rule.mainClock.autoAdvance = true
        // The undo runs on the main looper and in DataStore: let both run.
        repeat(100) {
            if (vm.notInterestedTracks.value.isNotEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        assertTrue(runBlocking { app.notInterested.tracks() }.isEmpty())
    }

    @Test
    fun diagnosticsLogsTheStartAndAnUncaughtException() {
        // appContext is private, so it is read by reflection.
        val context = Diagnostics::class.java.getDeclaredField("appContext").apply { isAccessible = true }
            .get(Diagnostics) as android.content.Context
        val log = File(context.filesDir, "logs/melsanix-diag.log")
        // The boot line is written while the app starts, before the test body runs; the assertion
        // fails once the app's version or build number changes.
        assertTrue(log.readText().contains("[boot] version=1.22.3(326)"))
        // The thread is never started: it only lends its name to the handler call, so no thread
        // actually dies; `!!` fails the test if the app set no default handler.
        val worker = Thread { throw IllegalStateException("boom-for-test") }
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(worker, IllegalStateException("boom-for-test"))
        assertTrue(log.readText().contains("[crash] thread=${worker.name} java.lang.IllegalStateException: boom-for-test"))
    }
}
