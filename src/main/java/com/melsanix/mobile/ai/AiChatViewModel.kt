/*
 * Drives the song-finding chat. All UI state lives in one MutableStateFlow of AiChatUiState, fed
 * from the start by collectors of the model config, the ACR config and the saved sessions. A text,
 * image, video or model-heard audio question goes through ask. ask sends the earlier turns and
 * system notes to LlmClient, parses the reply with SongGuessParser, filters the guesses, searches
 * them on Bilibili and ranks them by those hits. ACR recordings skip the model: recognize posts
 * the WAV to AcrRecognizer and keeps the result as a SystemNote for later questions. isSending
 * blocks new requests while one runs, and each finished exchange is persisted through save.
 */
package com.melsanix.mobile.ai

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.source.SourceRegistry
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sealed, so the when expressions over messages here and in the history store must handle all
 * three kinds.
 */
sealed class AiChatMessage {
    /** Context for the model (e.g. recognition results); not drawn in the chat. */
    data class SystemNote(val text: String) : AiChatMessage()
    data class User(val text: String) : AiChatMessage()
    data class Assistant(val text: String, val candidates: List<SongCandidate> = emptyList(), val tracks: List<Track> = emptyList()) : AiChatMessage()
}

/**
 * One immutable snapshot; every change is a copy made through _ui.update.
 */
data class AiChatUiState(
    val messages: List<AiChatMessage> = emptyList(),
    val input: String = "",
    val isSending: Boolean = false,
    val sessionId: String? = null,
    val history: List<AiChatSessionSummary> = emptyList(),
    val historyOpen: Boolean = false,
    val llmConfig: LlmConfigState = LlmConfigState(),
    val hummingReady: Boolean = false,
    val recording: Boolean = false,
    val playbackRecording: Boolean = false,
    val modelProcess: String = "",
    val modelProcessExpanded: Boolean = false,
    val guideDismissed: Boolean = false,
)

/** The AI chat: asks the active model for songs, searches them on Bilibili, keeps the sessions, recognizes humming. */
class AiChatViewModel(
    private val configStore: LlmConfigStore,
    internal val historyStore: AiChatHistoryStore,
    private val client: LlmClient,
    private val hummingStore: HummingConfigStore,
    internal val registry: SourceRegistry,
    internal val biliApi: BilibiliApi,
    private val context: Context,
) : ViewModel() {
    internal val _ui = MutableStateFlow(AiChatUiState())
    val ui: StateFlow<AiChatUiState> = _ui.asStateFlow()
    private var recorder: HummingRecorder? = null

    init {
        // The three collectors run for the ViewModel's lifetime and are cancelled with
        // viewModelScope.
        viewModelScope.launch { configStore.state.collect(LlmConfigCollector(this@AiChatViewModel)) }
        viewModelScope.launch { hummingStore.state.collect(HummingConfigCollector(this@AiChatViewModel)) }
        viewModelScope.launch { historyStore.sessions.collect(HistoryCollector(this@AiChatViewModel)) }
    }

    fun onInputChange(value: String) = _ui.update { it.copy(input = value) }

    fun send() {
        val text = _ui.value.input.trim()
        // A blank input or a request already running is ignored, and the input is left as it was.
        if (text.isEmpty() || _ui.value.isSending) return
        _ui.update { it.copy(input = "") }
        // A typed question is shown and sent as the same text, with no attachment.
        ask(text, text, null)
    }

    fun sendImage(uri: Uri) = sendMedia(uri, "图片", "image/jpeg") { it.vision }

    fun sendVideo(uri: Uri) = sendMedia(uri, "视频", "video/mp4") { it.video }

    private fun sendMedia(uri: Uri, kind: String, fallbackMime: String, supported: (LlmCapabilities) -> Boolean) {
        if (_ui.value.isSending) return
        val typed = _ui.value.input.trim()
        val profile = _ui.value.llmConfig.activeProfile
        // Only a profile that lacks the capability is refused here, and the typed text stays in
        // the input. With no active profile the media is still read, and ask then answers with
        // NO_PROFILE.
        if (profile != null && !supported(profile.capabilities)) {
            append(AiChatMessage.User("[$kind] $typed".trim()))
            append(AiChatMessage.Assistant("当前模型「${profile.name}」不能识别$kind，请在设置里换一个支持$kind 的模型。"))
            return save()
        }
        _ui.update { it.copy(input = "") }
        viewModelScope.launch {
            // A read error or a null stream becomes null, so the user gets a failure message
            // instead of a crash.
            val bytes = withContext(Dispatchers.IO) { runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
            if (bytes == null) {
                append(AiChatMessage.Assistant("读取${kind}失败"))
                return@launch
            }
            val mime = context.contentResolver.getType(uri) ?: fallbackMime
            // The chat shows the kind tag plus the typed text. The model gets the typed text or,
            // when that is empty, a default question asking what song is used.
            ask("[$kind] $typed".trim(), typed.ifEmpty { "这个${kind}里用的是什么歌？" }, LlmClient.Attachment(mime, bytes))
        }
    }

    /** [shown] goes into the chat, [prompt] to the model (with the earlier turns of this session). */
    private fun ask(shown: String, prompt: String, attachment: LlmClient.Attachment?) {
        // earlier is captured before the new user message is appended, so the prompt is not sent
        // twice in turns.
        val profile = _ui.value.llmConfig.activeProfile
        val earlier = _ui.value.messages
        append(AiChatMessage.User(shown))
        if (profile == null) {
            append(AiChatMessage.Assistant(NO_PROFILE))
            return save()
        }
        _ui.update { it.copy(isSending = true) }
        viewModelScope.launch {
            // Earlier NO_PROFILE replies are left out of the history sent to the model.
            val turns = earlier.mapNotNull {
                when (it) {
                    is AiChatMessage.User -> LlmClient.Message("user", it.text)
                    is AiChatMessage.Assistant -> LlmClient.Message("assistant", it.text).takeUnless { _ -> it.text == NO_PROFILE }
                    is AiChatMessage.SystemNote -> null
                }
            } + LlmClient.Message("user", prompt)
            // System notes, such as ACR results, go into the system prompt instead of the turns.
            val notes = earlier.filterIsInstance<AiChatMessage.SystemNote>().joinToString("\n") { it.text }
            client.chat(profile, SYSTEM_PROMPT + notes, turns, attachment).fold(
                onSuccess = { r ->
                    val parsed = SongGuessParser.parse(r.text)
                    val candidates = parsed.candidates.filterNot {
                        // Guesses that are site names, placeholders or junk titles are dropped;
                        // duplicates by keyOf then keep the first.
                        isWebNoiseTitle(it.title) || SongGuessParser.isPlaceholderValue(it.title) || SongGuessParser.isGarbageTitle(it.title)
                    }.distinctBy { keyOf(it) }
                    val tracks = if (candidates.isEmpty()) emptyList() else searchBilibiliRichTracks(candidates, SongGuessParser.hasCjk(prompt))
                    _ui.update { it.copy(modelProcess = r.reasoning, modelProcessExpanded = false) }
                    append(AiChatMessage.Assistant(parsed.reply.ifBlank { "没有找到相关的歌。" }, rankCandidates(candidates, tracks), tracks))
                },
                onFailure = { append(AiChatMessage.Assistant("请求失败：${it.message}")) },
            )
            // Reached after either branch, so isSending is cleared after a failure too.
            _ui.update { it.copy(isSending = false) }
            save()
        }
    }

    /** Candidates with a good Bilibili hit first (by that hit's score); equal scores go by the model's confidence. */
    internal fun rankCandidates(candidates: List<SongCandidate>, tracks: List<Track>): List<SongCandidate> {
        val score = HashMap<String, Float>()
        // Each candidate's score is its best SongRanker score over all returned tracks; with no
        // tracks every score is 0.
        candidates.forEach { c -> score[keyOf(c)] = (tracks.maxOfOrNull { SongRanker.score(it.title, it.artist, c) } ?: 0).toFloat() }
        return candidates.sortedWith(ConfidenceTieBreaker(ScoreComparator(score)))
    }

    /** Site names and links the model sometimes gives instead of a song title. */
    internal fun isWebNoiseTitle(title: String): Boolean {
        val t = title.trim().lowercase()
        // Empty titles count as noise too. Matching uses the trimmed lowercase text, so "Bilibili"
        // matches its set entry.
        return t.isEmpty() || "http" in t || "www." in t || t.endsWith("百科") || t in WEB_NOISE
    }

    fun searchHummingCandidate(candidate: SongCandidate) {
        if (_ui.value.isSending) return
        _ui.update { it.copy(isSending = true) }
        viewModelScope.launch {
            // A chosen candidate is searched directly, without asking the model.
            val tracks = searchBilibiliRichTracks(listOf(candidate), false)
            append(AiChatMessage.Assistant(if (tracks.isEmpty()) "B 站上没有搜到「${candidate.title}」。" else "「${candidate.title}」在 B 站的结果：", emptyList(), tracks))
            _ui.update { it.copy(isSending = false) }
            save()
        }
    }

    fun newChat() {
        if (_ui.value.isSending) return
        // Clears sessionId, so the next save creates a new session instead of overwriting the old
        // one.
        _ui.update { it.copy(messages = emptyList(), sessionId = null, input = "", modelProcess = "", historyOpen = false) }
    }

    fun openHistory() = _ui.update { it.copy(historyOpen = true) }

    fun closeHistory() = _ui.update { it.copy(historyOpen = false) }

    fun openSession(id: String) {
        if (_ui.value.isSending) return
        viewModelScope.launch {
            // An id that is no longer in the store is ignored.
            val s = historyStore.get(id) ?: return@launch
            _ui.update { it.copy(messages = s.messages, sessionId = s.id, historyOpen = false, modelProcess = "") }
        }
    }

    fun deleteSession(id: String) {
        viewModelScope.launch {
            historyStore.delete(id)
            // If the open session is deleted, the view is emptied, so a later save starts a new id
            // instead of recreating it.
            if (_ui.value.sessionId == id) _ui.update { it.copy(messages = emptyList(), sessionId = null, modelProcess = "") }
        }
    }

    fun setActiveProfile(id: String) {
        viewModelScope.launch { configStore.setActiveProfile(id) }
    }

    fun expandModelProcess() = _ui.update { it.copy(modelProcessExpanded = true) }

    fun collapseModelProcess() = _ui.update { it.copy(modelProcessExpanded = false) }

    fun dismissGuide() = _ui.update { it.copy(guideDismissed = true) }

    /** Humming into the microphone. */
    fun toggleRecording() = toggleRecorder(humming = true)

    /** Music played aloud (e.g. from another device) into the microphone. */
    fun togglePlaybackRecording() = toggleRecorder(humming = false)

    fun cancelRecording() {
        recorder?.cancel()
        recorder = null
        _ui.update { it.copy(recording = false, playbackRecording = false) }
    }

    private fun toggleRecorder(humming: Boolean) {
        val running = recorder
        // A second tap on either button stops the running recorder and recognizes what it
        // captured.
        if (running != null) {
            recorder = null
            _ui.update { it.copy(recording = false, playbackRecording = false) }
            return recognize(running)
        }
        if (_ui.value.isSending) return
        // Without ACR settings, an active model that takes audio can listen instead.
        if (!hummingStore.state.value.isConfigured && _ui.value.llmConfig.activeProfile?.capabilities?.audio != true) {
            append(AiChatMessage.Assistant("还没有配置识曲：请在设置 → 哼唱识别里填写 ACR 地址和密钥。"))
            return
        }
        // Only checks the permission; no permission request is made here.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            append(AiChatMessage.Assistant("需要麦克风权限才能录音。"))
            return
        }
        // The recording coroutine runs in viewModelScope, so it ends when the ViewModel is
        // cleared.
        recorder = HummingRecorder(humming).also { it.start(viewModelScope) }
        _ui.update { it.copy(recording = humming, playbackRecording = !humming) }
    }

    private fun recognize(rec: HummingRecorder) {
        _ui.update { it.copy(isSending = true) }
        viewModelScope.launch {
            val wav = rec.stop()
            val label = if (rec.humming) "哼唱" else "录音"
            // Seconds from the PCM length: a 10 s clip is 320,000 bytes plus the 44-byte header,
            // giving 10.
            val shown = "[$label ${(wav.size - 44) / (HummingRecorder.RATE * 2)} 秒]"
            val cfg = hummingStore.state.value
            // Without ACR settings the WAV goes to the model as an audio attachment. isSending is
            // cleared first because ask sets it itself when it sends.
            if (!cfg.isConfigured) {
                _ui.update { it.copy(isSending = false) }
                return@launch ask(shown, "这段${label}是哪首歌？", LlmClient.Attachment("audio/wav", wav))
            }
            append(AiChatMessage.User(shown))
            AcrRecognizer.identify(cfg, wav, rec.humming).fold(
                onSuccess = { hits ->
                    val top = hits.firstOrNull()
                    if (top == null) {
                        append(AiChatMessage.Assistant("没有听出是哪首歌，再试一次？"))
                    } else {
                        // Versions of the best hit stay together at the top; the rest go by score.
                        val sorted = hits.sortedWith(ConfidenceTieBreaker(HummingTitleComparator(top.title)))
                        // The result is kept as a SystemNote, so later questions in this session
                        // pass it to the model in the system prompt.
                        append(AiChatMessage.SystemNote("识曲结果：" + sorted.joinToString("、") { listOfNotNull(it.title, it.artist).joinToString(" - ") }))
                        append(AiChatMessage.Assistant("听起来像：", sorted, searchBilibiliRichTracks(sorted, false)))
                    }
                },
                onFailure = { append(AiChatMessage.Assistant("识曲失败：${it.message}")) },
            )
            _ui.update { it.copy(isSending = false) }
            save()
        }
    }

    /**
     * Only appends in memory; persisting is left to save.
     */
    private fun append(message: AiChatMessage) = _ui.update { it.copy(messages = it.messages + message) }

    /** Saves the session under its id (a new id on its first save); the first question is its title. */
    private fun save() {
        val s = _ui.value
        // A session with no user message is not saved.
        val first = s.messages.firstOrNull { it is AiChatMessage.User } as? AiChatMessage.User ?: return
        // The new id is written into the state at once, so later saves in the same chat reuse it.
        val id = s.sessionId ?: UUID.randomUUID().toString().also { id -> _ui.update { it.copy(sessionId = id) } }
        // Saves the snapshot read above; the session title is the first question cut to 24
        // characters.
        viewModelScope.launch { historyStore.save(AiChatSession(id, first.text.take(24), s.messages, System.currentTimeMillis())) }
    }

    override fun onCleared() {
        // Ends the recording loop of a recorder that is still running.
        recorder?.cancel()
    }

    companion object {
        fun factory(): ViewModelProvider.Factory = AiChatViewModelFactory()

        internal const val NO_PROFILE = "还没有配置模型。点右上角「设置」添加一个模型后再来问我。"

        private val WEB_NOISE = setOf("百度", "知乎", "网易云音乐", "qq音乐", "酷狗音乐", "酷我音乐", "bilibili", "哔哩哔哩", "抖音", "搜索结果", "歌词网")

        private const val SYSTEM_PROMPT = "你是一个帮用户找歌的音乐助手。根据用户的描述（歌词、旋律、场景、图片、视频或录音）猜出歌曲。" +
            "先用一两句中文回答，然后给出一个 JSON 代码块：```json\n{\"reply\": \"简短回答\", \"songs\": [{\"title\": \"歌名\", \"artist\": \"歌手\", " +
            "\"confidence\": 0.8, \"note\": \"理由\", \"query\": \"B 站搜索词\"}]}\n```最多 5 首，不确定的字段留空，不要给网址。\n"
    }
}
