/*
 * Tests the comments sheet end to end: AppViewModel inside MainActivity calls BilibiliApi, and a
 * BiliStubServer answers. Helpers set the current video, open the sheet and wait, by pumping the
 * main looper, until loading ends. The tests load replies, like, post and reply through the UI or
 * the view model, check what happens without a login, and page through comments on both the main
 * and the cursor list. One test clears the API's private guestCookie by reflection.
 */
package com.melsanix.mobile.ui

import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.postComment
import com.melsanix.mobile.domain.PlaybackState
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
class CommentsTest {
    /**
     * Built in a field initializer, so the server is installed before the rule launches
     * MainActivity.
     */
    private val stub = BiliStubServer().start().install()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = stub.close()

    private val api get() = MelsanixApp.instance.biliApi

    private fun model() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    private fun until(cond: () -> Boolean) {
        repeat(250) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    // The sheet's list: the one whose rows show likes (the screen under the sheet scrolls too).
    private fun comments() = rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("♡", substring = true) or hasText("♥", substring = true)))

    private fun AppViewModel.play(n: Int) {
        // Sets only the playback state; openComments is what loads the comments for it.
        _playback.value = PlaybackState(current = Track("BV1Ab4y1C7d$n", "", bvid = "BV1Ab4y1C7d$n", aid = "17000$n"))
    }

    private fun AppViewModel.openCommentsOf(n: Int) {
        play(n)
        openComments()
        // Waits on the view model's state rather than the UI, so the lookups that follow see the
        // loaded list.
        until { !comments.value.loading }
    }

    @Test
    fun commentsSheetLoadsRepliesLikesAndPosts() {
        val vm = model()
        runBlocking { api.ensureGuestCookies(); api.signIn() }
        vm.openCommentsOf(1)
        // Scrolls first because the list composes nodes only for rows that are on screen.
        comments().performScrollToNode(hasText("查看全部 4 条回复"))
        rule.onNodeWithText("查看全部 4 条回复").performClick()
        until { vm.comments.value.comments.any { it.replies.size == 4 } }
        rule.onNodeWithText("打游戏时循环播放", substring = true).assertExists()
        comments().performScrollToNode(hasText("♡ 320"))
        // Liking turns ♡ 320 into ♥ 321 in place.
        rule.onNodeWithText("♡ 320").performClick()
        rule.onNodeWithText("♥ 321").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("副歌好听")
        rule.onNodeWithContentDescription("发送").performClick()
        // The posted comment shows up first in the list.
        until { vm.comments.value.comments.firstOrNull()?.message == "副歌好听" }
        comments().performScrollToNode(hasText("副歌好听"))
    }

    @Test
    fun commentLikeReachesBilibiliAndStaysAfterReopening() {
        val vm = model()
        runBlocking { api.ensureGuestCookies() }
        vm.openCommentsOf(1)
        val rpid = vm.comments.value.comments.first { it.message == "这首歌让我想起去年夏天" }.rpid
        vm.toggleCommentLike(rpid)
        // Without a login the like is refused with a toast and the rpid is not left in likedRpids.
        until { vm.toast.value == "请先登录 B 站" && rpid !in vm.comments.value.likedRpids }
        runBlocking { api.signIn() }
        vm.toggleCommentLike(rpid)
        // Once signed in, the like reaches the reply action endpoint.
        until { stub.requests.any { it.endsWith("/x/v2/reply/action") } }
        vm.dismissComments()
        vm.openComments()
        // Reopening reloads the comments from the server, and the like is still there.
        until { !vm.comments.value.loading && rpid in vm.comments.value.likedRpids }
        comments().performScrollToNode(hasText("♥ 321"))
    }

    @Test
    fun replyGoesUnderItsRootAndPostingNeedsLogin() {
        val vm = model()
        runBlocking { api.ensureGuestCookies() }
        vm.openCommentsOf(1)
        vm.onCommentDraftChange("同感")
        vm.postComment()
        until { !vm.comments.value.posting }
        // Posting without a login fails with a toast that mentions the missing SESSDATA.
        assertEquals("请先登录 B 站（未检测到 SESSDATA）", vm.toast.value)
        runBlocking { api.signIn() }
        val root = vm.comments.value.comments.first { it.message == "这首歌让我想起去年夏天" }
        // Replying to a reply: the new reply is expected under the root comment, with replyTo and
        // the draft reset afterwards.
        vm.beginReplyComment(root.replies.first())
        vm.postComment()
        until { vm.comments.value.comments.first { it.rpid == root.rpid }.replies.any { it.message == "同感" } }
        assertEquals(null to "", vm.comments.value.replyTo to vm.comments.value.draft)
    }

    @Test
    fun morePagesComeFromTheListThatGaveTheFirstPage() {
        val vm = model()
        // The view model fetches the guest cookie at start; wait for it, so clearing it below sticks.
        until { "buvid3" in api.mergedCookie() }
        // 45 comments are posted on video 2, so the first page holds 40, the second holds 5, and
        // hasMore is then false.
        runBlocking { api.signIn(); repeat(45) { api.postComment("第${it}楼", "170002", "", "") } }
        vm.play(2)
        fun pages(hot: Boolean, mainApi: Boolean) {
            vm.changeCommentsSort(hot)
            until { !vm.comments.value.loading }
            // First page: 40 comments, more to come, and usedMainApi as expected.
            assertEquals(listOf(40, true, mainApi), vm.comments.value.let { listOf(it.comments.size, it.hasMore, it.usedMainApi) })
            vm.loadMoreComments()
            until { !vm.comments.value.loadingMore }
            val s = vm.comments.value
            // After loading more: 45 comments, all with distinct rpids, no more pages, and the
            // same list kind as the first page.
            assertEquals(listOf(45, 45, false, mainApi), listOf(s.comments.size, s.comments.distinctBy { it.rpid }.size, s.hasMore, s.usedMainApi))
        }
        vm.openComments()
        until { !vm.comments.value.loading }
        pages(hot = false, mainApi = false)
        // Sorting by hot uses the main API, while the newest-first order uses the cursor list as
        // long as the guest cookie is set.
        pages(hot = true, mainApi = true)
        // Without the guest cookie /x/v2/reply turns the list away: the first page falls back to the cursor list, and so do the next.
        BilibiliApi::class.java.getDeclaredField("guestCookie").apply { isAccessible = true }.set(api, "")
        pages(hot = false, mainApi = true)
    }
}
