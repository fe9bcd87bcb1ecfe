package com.melsanix.mobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.ai.AcrRecognizer
import com.melsanix.mobile.ai.LlmClient
import com.melsanix.mobile.ai.SongCandidate
import com.melsanix.mobile.ai.SongGuessParser
import com.melsanix.mobile.ai.SongRanker
import com.melsanix.mobile.data.searchMusic
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The app's one view model: the state of every screen and the actions the screens call. */
class AppViewModel(internal val app: MelsanixApp) : ViewModel() {

    /** A snackbar with an optional action; the root handles the action id "undo_not_interested". */
    data class ActionToast(
        val message: String,
        val actionLabel: String? = null,
        val holdMs: Long? = null,
        val actionId: String? = null,
    )

    internal val _home = MutableStateFlow(HomeUiState())
    val home: StateFlow<HomeUiState> = _home.asStateFlow()
    internal val _search = MutableStateFlow(SearchUiState())
    val search: StateFlow<SearchUiState> = _search.asStateFlow()
    internal val _library = MutableStateFlow(LibraryUiState())
    val library: StateFlow<LibraryUiState> = _library.asStateFlow()
    internal val _recommend = MutableStateFlow(RecommendUiState())
    val recommend: StateFlow<RecommendUiState> = _recommend.asStateFlow()
    internal val _me = MutableStateFlow(MeUiState())
    val me: StateFlow<MeUiState> = _me.asStateFlow()
    internal val _playback = MutableStateFlow(PlaybackState())
    val playback: StateFlow<PlaybackState> = _playback.asStateFlow()
    internal val _playlistDetail = MutableStateFlow(PlaylistDetailUiState())
    val playlistDetail: StateFlow<PlaylistDetailUiState> = _playlistDetail.asStateFlow()
    internal val _queueTracks = MutableStateFlow<List<Track>>(emptyList())
    val queueTracks: StateFlow<List<Track>> = _queueTracks.asStateFlow()
    internal val _queueSearch = MutableStateFlow(QueueSearchUiState())
    val queueSearch: StateFlow<QueueSearchUiState> = _queueSearch.asStateFlow()
    internal val _playMode = MutableStateFlow(PlayModeLabel.LOOP)
    val playMode: StateFlow<PlayModeLabel> = _playMode.asStateFlow()
    internal val _collect = MutableStateFlow(CollectUiState())
    val collect: StateFlow<CollectUiState> = _collect.asStateFlow()
    internal val _playSource = MutableStateFlow(PlaySourceUiState())
    val playSource: StateFlow<PlaySourceUiState> = _playSource.asStateFlow()
    internal val _comments = MutableStateFlow(CommentsUiState())
    val comments: StateFlow<CommentsUiState> = _comments.asStateFlow()
    internal val _upSpace = MutableStateFlow(UpSpaceUiState())
    val upSpace: StateFlow<UpSpaceUiState> = _upSpace.asStateFlow()
    internal val _importPlaylist = MutableStateFlow(ImportPlaylistUiState())
    val importPlaylist: StateFlow<ImportPlaylistUiState> = _importPlaylist.asStateFlow()
    internal val _trackReplace = MutableStateFlow(TrackReplaceUiState())
    val trackReplace: StateFlow<TrackReplaceUiState> = _trackReplace.asStateFlow()
    internal val _biliRecognize = MutableStateFlow(BiliRecognizeUiState())
    val biliRecognize: StateFlow<BiliRecognizeUiState> = _biliRecognize.asStateFlow()
    internal val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()
    internal val _actionToast = MutableStateFlow<ActionToast?>(null)
    val actionToast: StateFlow<ActionToast?> = _actionToast.asStateFlow()
    internal val _notInterestedTracks = MutableStateFlow<List<Track>>(emptyList())
    val notInterestedTracks: StateFlow<List<Track>> = _notInterestedTracks.asStateFlow()
    internal val _longPlayHint = MutableStateFlow<String?>(null)
    val longPlayHint: StateFlow<String?> = _longPlayHint.asStateFlow()
    val playerSettings: StateFlow<PlayerSettings> =
        app.playerPrefs.flow.stateIn(viewModelScope, SharingStarted.Eagerly, PlayerSettings())
    internal val _sleepRemainingMs = MutableStateFlow(0L)
    val sleepRemainingMs: StateFlow<Long> = _sleepRemainingMs.asStateFlow()
    internal val _sleepSelectedMinutes = MutableStateFlow(0)
    val sleepSelectedMinutes: StateFlow<Int> = _sleepSelectedMinutes.asStateFlow()
    internal val _sleepCustomMinutes = MutableStateFlow(0)
    val sleepCustomMinutes: StateFlow<Int> = _sleepCustomMinutes.asStateFlow()
    internal val _cacheManager = MutableStateFlow(CacheManagerUiState())
    val cacheManager: StateFlow<CacheManagerUiState> = _cacheManager.asStateFlow()

    init {
        // Guest cookies once at start: Bilibili's plain search and comment list turn away requests without them.
        viewModelScope.launch(Dispatchers.IO) { runCatching { app.biliApi.ensureGuestCookies() } }
    }

    fun clearToast() {
        _toast.value = null
    }

    fun clearActionToast() {
        _actionToast.value = null
    }

    fun clearCollectToast() {
        _collect.value = _collect.value.copy(toast = null)
    }

    /** Takes back a not-interested mark: the given track, or the last one marked. */
    fun undoNotInterested(track: Track? = null) {
        val target = track ?: _notInterestedTracks.value.lastOrNull() ?: return
        viewModelScope.launch {
            app.notInterested.remove(target.id)
            _notInterestedTracks.value = app.notInterested.tracks()
            _recommend.update { it.copy(notInterestedIds = it.notInterestedIds - target.id) }
        }
    }

    // region [player]

    fun playTrack(
        track: Track,
        queue: List<Track>,
        localOnly: Boolean,
        fromSeries: Boolean = false,
        sourceLabel: String? = null,
        sourceId: String? = null,
    ) {
        // TODO([player])
    }

    fun playSearchTrack(track: Track) {
        // TODO([player])
    }

    fun togglePlay() {
        // TODO([player])
    }

    fun next() {
        // TODO([player])
    }

    fun previous() {
        // TODO([player])
    }

    // endregion

    // region [screens A]

    fun onEnterRecommend() {
        // TODO([screens A])
    }

    fun clearSearchFromImmersiveVideo() {
        // TODO([screens A])
    }

    // endregion

    // region [screens B]

    fun shareTextForCurrent(): String? {
        // TODO([screens B])
        return null
    }

    // endregion

    // region [screens C]

    fun openPlaylist(playlist: Playlist) {
        // TODO([screens C])
    }

    fun cancelPlaylistLoad() {
        // TODO([screens C])
    }

    // endregion

    // region [screens D]

    // endregion

    // region [ai]

    internal val _bgm = MutableStateFlow(BgmUiState())
    val bgm: StateFlow<BgmUiState> = _bgm.asStateFlow()
    internal val biliApi get() = app.biliApi

    /** Bilibili music search for each candidate's query, the hits ranked against all candidates. */
    suspend fun searchBiliForSongCandidates(candidates: List<SongCandidate>): List<Track> {
        val hits = candidates.flatMap { c -> runCatching { app.biliApi.searchMusic(c.bilibiliQuery, 12) }.getOrDefault(emptyList()) }
        return SongRanker.rankTracks(hits.distinctBy { it.id }, candidates, 12)
    }

    fun setBgmModel(profileId: String) {
        viewModelScope.launch { SetBgmModel(profileId, this@AppViewModel).run() }
    }

    /**
     * Which song plays in the current track: a 12 s clip from the playing position sent to ACR when the humming
     * settings are filled in, else the BGM model asked from the title and tags; the answer is searched on Bilibili.
     */
    fun startBgmIdentify() {
        val track = _playback.value.current ?: return
        val acr = app.hummingConfigStore.state.value
        val profile = app.llmConfigStore.state.value.bgmProfile
        if (!acr.isConfigured && profile == null) {
            _toast.value = "请先在 AI 设置里配置哼唱识别或 BGM 模型"
            return
        }
        _bgm.update { it.copy(identifying = true, message = null, tracks = emptyList()) }
        viewModelScope.launch {
            runCatching {
                val guess = if (acr.isConfigured) {
                    val audio = startBgmIdentifyAudioTrack(this@AppViewModel, track)
                    val wav = startBgmIdentifyWav(audio.streamUrl, _playback.value.positionMs).getOrThrow()
                    AcrRecognizer.identify(acr, wav.readBytes(), false).getOrThrow()
                } else {
                    val prompt = "视频《${track.title}》（UP 主：${track.artist}，标签：${track.tags.joinToString("、")}）里的背景音乐是哪首歌？"
                    val reply = LlmClient().chat(profile!!, "你是识别视频背景音乐的助手。回答后附一个 JSON 代码块：{\"reply\": \"\", \"songs\": [{\"title\": \"\", \"artist\": \"\"}]}", listOf(LlmClient.Message("user", prompt))).getOrThrow()
                    SongGuessParser.parse(reply.text).candidates
                }
                val top = guess.firstOrNull() ?: error("没有识别出歌曲")
                top.title to startBgmIdentifyResult(app.sourceRegistry.get(MusicSourceType.BILIBILI), this@AppViewModel, top.bilibiliQuery)
            }.onSuccess { (title, tracks) ->
                _bgm.update { it.copy(identifying = false, title = title, tracks = tracks) }
            }.onFailure { e ->
                _bgm.update { it.copy(identifying = false, message = e.message ?: "识别失败") }
            }
        }
    }

    fun openCollectSheet(track: Track? = null, openBiliTab: Boolean = false) {
        // TODO([screens C]) stub
    }

    // endregion

    companion object {
        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            initializer { AppViewModel(MelsanixApp.instance) }
        }
    }
}
