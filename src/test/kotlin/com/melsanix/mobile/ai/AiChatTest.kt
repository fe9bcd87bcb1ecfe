/*
 * Robolectric tests of the AI chat, BGM identification and humming recognition, run against stub
 * servers on this machine. Each test installs a fresh BiliStubServer, and the LlmStubServer stands
 * in for the chat model and records which model names it was asked for. Some tests drive the
 * Compose UI; others call AiChatViewModel or AppViewModel directly. Replies arrive in the
 * background, so checks go through a polling loop that idles the main looper between tries.
 * Profiles and configs are kept in the app's stores across tests, so each test uses a profile name
 * of its own and deletes or restores what it changed.
 */
package com.melsanix.mobile.ai

import android.Manifest
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.AppViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.AcrStubServer
import stubs.BiliStubServer
import stubs.LlmStubServer

@RunWith(RobolectricTestRunner::class)
class AiChatTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = MelsanixApp.instance
    private lateinit var bili: BiliStubServer
    private val llm = LlmStubServer()
    /**
     * The nanoTime suffix keeps this test's profile apart from others in the shared store; the
     * store's id for it is "custom-" plus this name, as the cleanup and setBgmProfile use.
     */
    private val name = "测试模型${System.nanoTime() % 100000}"

    @Before
    fun start() {
        bili = BiliStubServer().start().install()
    }

    @After
    fun stop() {
        // Runs after every test, including those that saved no profile under this name.
        runBlocking { app.llmConfigStore.deleteProfile("custom-$name") }
        bili.close()
        llm.close()
    }

    private fun model() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    /** The Search screen's "AI 搜" entry opens the chat. */
    private fun openChat() {
        rule.onAllNodesWithText("搜索")[0].performClick()
        rule.onNodeWithText("AI 搜").performClick()
    }

    /**
     * Checks first, so a condition that already holds returns without idling; otherwise up to 400
     * rounds of idling and 20 ms sleeps, about eight seconds, before failing with the given label.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(400) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        error("timed out: $what")
    }

    /**
     * Searches the unmerged tree, so a text inside a merged row still counts; true when at least
     * one node contains it.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * A view model held by no activity, for tests that call its methods without the screen.
     */
    private fun chatVm() = AiChatViewModelFactory().create(AiChatViewModel::class.java)

    /**
     * Idles the main looper first so posted updates land; null when the last message is not an
     * assistant reply.
     */
    private fun lastAssistant(vm: AiChatViewModel): AiChatMessage.Assistant? {
        shadowOf(Looper.getMainLooper()).idle()
        return vm.ui.value.messages.lastOrNull() as? AiChatMessage.Assistant
    }

    @Test
    fun configuredProfileFindsBothSongsPlaysOneAndKeepsTheSession() {
        val vm = model()
        openChat()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("自定义接口").performClick()
        rule.waitForIdle()
        // Each field is found by its label plus the set-text action, so the label node alone does
        // not match.
        rule.onNode(hasText("名称") and hasSetTextAction()).performTextInput(name)
        rule.onNode(hasText("接口地址") and hasSetTextAction()).performTextInput(llm.baseUrl)
        rule.onNode(hasText("模型") and hasSetTextAction()).performTextInput("stub-chat")
        rule.onNode(hasText("API Key") and hasSetTextAction()).performTextInput("sk-test")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // The saved profile is listed by protocol and model name.
        waitFor("profile saved") { shown("OpenAI 兼容 · stub-chat") }
        rule.onNodeWithText("返回").performClick()

        val question = "想找两首歌：夏夜晚风和远方的灯"
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithText("发送").performClick()
        waitFor("tracks") { shown("B 站结果") }
        assertTrue(shown("【原创】夏夜晚风") && shown("南风乐队《远方的灯》Live"))
        // Exactly one request reached the stub, and it named the configured model.
        assertEquals(listOf("stub-chat"), llm.models)
        rule.onAllNodesWithText("【原创】夏夜晚风")[0].performScrollTo().performClick()
        waitFor("played") { vm.playback.value.current?.title == "【原创】夏夜晚风" }

        // A new chat clears the results; the session then has to come back from history and be
        // deleted there.
        rule.onNodeWithText("新对话").performClick()
        assertTrue(!shown("B 站结果"))
        rule.onNodeWithText("历史").performClick()
        waitFor("session listed") { shown(question) }
        rule.onAllNodesWithText(question)[0].performClick()
        waitFor("session reopened") { shown("B 站结果") }
        rule.onNodeWithText("历史").performClick()
        rule.onAllNodesWithText("删除")[0].performClick()
        waitFor("session deleted") { !shown(question) }
    }

    @Test
    fun theBgmModelNamesTheSongOfThePlayingTrackAndTheFoundTrackPlays() {
        // Remembered so the BGM profile can be put back at the end; nothing is restored when it
        // was null or when the test fails earlier.
        val before = app.llmConfigStore.state.value.bgmId
        runBlocking {
            app.llmConfigStore.saveCustomProfile(name, LlmProtocol.OPENAI, llm.baseUrl, "stub-bgm", "k", LlmCapabilities())
            app.llmConfigStore.setBgmProfile("custom-$name")
        }
        val vm = model()
        // Only the state is set, nothing is played; the title differs from the found "【原创】夏夜晚风",
        // so the later wait tells the two apart.
        vm._playback.value = PlaybackState(current = Track("BV1Ab4y1C7e3", "夏夜晚风", bvid = "BV1Ab4y1C7e3"))
        rule.onAllNodesWithText("正在播放")[0].performClick()
        rule.onNodeWithContentDescription("AI 识别 BGM").performClick()
        waitFor("found") { shown("识别到：") }
        // The profile was stored, not marked through the view model: the panel and a new view model name it all the same.
        assertTrue(shown("模型：$name · stub-bgm"))
        // A view model in a separate store, so its model name can only come from the stored
        // config.
        val store = ViewModelStore()
        assertEquals("$name · stub-bgm", ViewModelProvider(store, AppViewModel.factory())[AppViewModel::class.java].bgm.value.modelName)
        store.clear()
        assertEquals(listOf("stub-bgm"), llm.models)
        // The panel is drawn over the screen, so its row is the last one showing the title.
        rule.onAllNodesWithText("【原创】夏夜晚风").onLast().performClick()
        waitFor("played") { vm.playback.value.current?.title == "【原创】夏夜晚风" }
        rule.onNodeWithContentDescription("关闭").performClick()
        waitFor("closed") { !shown("识别到：") }
        if (before != null) runBlocking { app.llmConfigStore.setBgmProfile(before) }
    }

    @Test
    fun withoutAProfileTheChatSaysSo() {
        // Removes every stored profile, including those of other tests, and puts none back.
        runBlocking { app.llmConfigStore.state.value.profiles.forEach { app.llmConfigStore.deleteProfile(it.id) } }
        openChat()
        waitFor("guide") { shown("还没有配置模型") }
        rule.onNode(hasSetTextAction()).performTextInput("夏夜晚风")
        rule.onNodeWithText("发送").performClick()
        waitFor("answer") { shown("点右上角「设置」添加一个模型") }
    }

    @Test
    fun imageGoesToAVisionModelAndVideoNeedsAVideoModel() {
        // Saved but not selected; the wait below relies on it becoming the active profile.
        runBlocking { app.llmConfigStore.saveCustomProfile(name, LlmProtocol.ANTHROPIC, llm.baseUrl, "stub-vision", "k", LlmCapabilities(vision = true)) }
        val vm = chatVm()
        // A 64-byte file of counting bytes stands for the picture.
        val image = File(app.cacheDir, "cover.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        waitFor("profile") { vm.ui.value.llmConfig.activeProfile?.name == name }
        vm.sendImage(Uri.fromFile(image))
        waitFor("image answer") { lastAssistant(vm)?.tracks?.isNotEmpty() == true }
        // The same file goes in as a video; the refusal is checked after a single looper idle,
        // with no waiting for a reply.
        vm.sendVideo(Uri.fromFile(image))
        assertTrue(lastAssistant(vm)!!.text.contains("不能识别视频"))
    }

    @Test
    fun hummingAndTheBgmClipAreRecognizedThroughAcr() {
        val acr = AcrStubServer()
        val before = app.hummingConfigStore.state.value
        // Blank app id and key; the ACR host and keys come from the stub.
        runBlocking { app.hummingConfigStore.save("", "", acr.host, acr.accessKey, acr.accessSecret) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears a steady hum.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) data[offset + i] = (i % 64).toByte()
                return size
            }
        })
        try {
            val vm = chatVm()
            waitFor("ready") { vm.ui.value.hummingReady }
            // About two seconds of wall time pass between starting and stopping the recording.
            vm.toggleRecording()
            Thread.sleep(2000)
            vm.toggleRecording()
            waitFor("humming answer") { lastAssistant(vm)?.candidates?.size == 3 }
            assertEquals("哼唱识别", lastAssistant(vm)!!.candidates[0].note)

            val appVm = model()
            // positionMs gives the BGM clip a point in the track to start from.
            appVm._playback.value = PlaybackState(current = Track("BV1Ab4y1C7d1", "【原创】夏夜晚风", bvid = "BV1Ab4y1C7d1"), positionMs = 1000)
            appVm.startBgmIdentify()
            // Ends on tracks or on a message, so a failure shows the message rather than a
            // timeout.
            waitFor("bgm") { !appVm.bgm.value.identifying && (appVm.bgm.value.tracks.isNotEmpty() || appVm.bgm.value.message != null) }
            assertTrue(appVm.bgm.value.message, appVm.bgm.value.tracks.isNotEmpty())
        } finally {
            // Restores the previous humming config even when the test fails.
            runBlocking { with(before) { app.hummingConfigStore.save(appId, apiKey, acrHost, acrAccessKey, acrAccessSecret) } }
            acr.close()
            ShadowAudioRecord.clearSource()
        }
    }
}
