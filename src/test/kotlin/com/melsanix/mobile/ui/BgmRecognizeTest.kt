/*
 * Drives BGM recognition through AppViewModel inside a running MainActivity, with a BiliStubServer
 * created along with the test instance and closed after each test. A helper sets the current
 * playback to a numbered video, calls recognizeBiliBgmOnCurrent and pumps the main looper until
 * loading ends. The tests then check the result sheet's text, the tags, the tracks and the toasts.
 */
package com.melsanix.mobile.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BiliStubServer

@RunWith(RobolectricTestRunner::class)
class BgmRecognizeTest {
    /**
     * Built in a field initializer, so the server is installed before the rule launches
     * MainActivity.
     */
    private val stub = BiliStubServer().start().install()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = stub.close()

    /**
     * Goes through ViewModelProvider on the activity, so it gets the same AppViewModel instance
     * the screen uses.
     */
    private fun model() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    private fun until(cond: () -> Boolean) {
        // Up to 250 tries 20 ms apart (about five seconds), idling the main looper each time so
        // posted work runs; the final assert fails if the condition never held.
        repeat(250) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    private fun AppViewModel.recognize(n: Int, cid: String = "17000${n}1") {
        // The toast is cleared so that one from an earlier call cannot satisfy a later check.
        _toast.value = null
        // Video n gets aid 17000n and, by default, cid 17000n1; for n = 5 that is BV1Ab4y1C7d5,
        // 170005 and 1700051.
        _playback.value = PlaybackState(current = Track("BV1Ab4y1C7d$n", "", bvid = "BV1Ab4y1C7d$n", aid = "17000$n", cid = cid))
        recognizeBiliBgmOnCurrent()
        until { !biliRecognize.value.loading }
    }

    @Test
    fun taggedBgmOpensTheResultSheetAndATrackPlays() {
        val vm = model()
        runBlocking { MelsanixApp.instance.biliApi.ensureGuestCookies() }
        vm.recognize(1)
        rule.onNodeWithText("识别到的 BGM：发现《夏夜晚风》林七").assertExists()
        rule.onNodeWithText("【原创】夏夜晚风").performClick()
        rule.waitForIdle()
        // Clicking a result track closes the panel.
        assertFalse(vm.biliRecognize.value.panelVisible)
    }

    @Test
    fun bgmInfoStandsInForMissingTagsAndNothingFoundSaysSo() {
        val vm = model()
        runBlocking { MelsanixApp.instance.biliApi.ensureGuestCookies() }
        vm.recognize(5)
        assertEquals(listOf("月光小夜曲"), vm.biliRecognize.value.tags)
        assertTrue(vm.biliRecognize.value.tracks.any { it.title == "【翻唱】月光小夜曲" })
        vm.recognize(2)
        // Video 2 has no BGM, so the panel stays hidden and a toast says so.
        assertEquals(false to "这个视频没有标注 BGM", vm.biliRecognize.value.panelVisible to vm.toast.value)
        // A track with no bvid is answered at once with a toast, so no wait is needed before the
        // check.
        vm._playback.value = PlaybackState(current = Track("local-1", "本地歌"))
        vm.recognizeBiliBgmOnCurrent()
        assertEquals("当前不是 B 站视频", vm.toast.value)
    }
}
