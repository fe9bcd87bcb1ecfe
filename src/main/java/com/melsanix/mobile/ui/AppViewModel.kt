package com.melsanix.mobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.data.SoundFx
import com.melsanix.mobile.data.isFollowingUp
import com.melsanix.mobile.data.listArchiveParts
import com.melsanix.mobile.data.resolveOwnerFace
import com.melsanix.mobile.data.resolveOwnerMid
import com.melsanix.mobile.data.setFollowUpResult
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.components.PlaySourceItem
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

    // Now playing, fullscreen, play sources
    private val _videoBrightness = MutableStateFlow(1f)

    fun shareTextForCurrent(): String? {
        val t = _playback.value.current ?: return null
        val bvid = t.bvid.ifBlank { BilibiliApi.parseBvid(t.id).orEmpty() }
        val link = if (bvid.isBlank()) "" else " https://www.bilibili.com/video/$bvid"
        return "${t.title} - ${t.artist}$link"
    }

    fun toggleLikeCurrent() {
        val t = _playback.value.current ?: return
        viewModelScope.launch {
            val liked = app.liked.toggle(t)
            _recommend.update { it.copy(likedIds = if (liked) it.likedIds + t.id else it.likedIds - t.id) }
            _toast.value = if (liked) "已加入我喜欢" else "已取消喜欢"
        }
    }

    /** Likes the current track; unlike toggleLikeCurrent it never takes a like back. */
    fun addCurrentToFav() {
        val t = _playback.value.current ?: return
        viewModelScope.launch {
            if (!app.liked.isLiked(t.id)) app.liked.add(t)
            _recommend.update { it.copy(likedIds = it.likedIds + t.id) }
            _toast.value = "已加入我喜欢"
        }
    }

    /** Marks the current track not interested (with its undo toast) and moves on. */
    fun dislikeCurrent() {
        val t = _playback.value.current ?: return
        if (t.id !in _recommend.value.notInterestedIds) toggleNotInterested(t)
        next()
    }

    fun setAutoplay() {
        val on = !playerSettings.value.autoplay
        viewModelScope.launch { app.playerPrefs.setAutoplay(on) }
        _toast.value = if (on) "自动连播已开启" else "自动连播已关闭"
    }

    /** Follows or unfollows the uploader of the current track. */
    fun toggleFavoriteArtist() {
        val t = _playback.value.current ?: return
        viewModelScope.launch {
            _toast.value = runCatching {
                val mid = app.biliApi.resolveOwnerMid(t).first
                val follow = !app.biliApi.isFollowingUp(mid)
                app.biliApi.setFollowUpResult(mid, follow) ?: if (follow) "已关注 ${t.artist}" else "已取消关注 ${t.artist}"
            }.getOrElse { it.message ?: "操作失败" }
        }
    }

    fun cycleSoundFx() {
        val all = SoundFx.entries
        val fx = all[(playerSettings.value.soundFx.ordinal + 1) % all.size]
        viewModelScope.launch { app.playerPrefs.setSoundFx(fx) }
        _toast.value = fx.label
    }

    /** Keeps the video brightness the gesture set, between 0.1 and 1. */
    fun nudgeVideoBrightness(delta: Float) {
        _videoBrightness.update { (it + delta).coerceIn(0.1f, 1f) }
    }

    internal suspend fun loadOwnerFace(track: Track): String = runCatching {
        app.biliApi.resolveOwnerFace(app.biliApi.resolveOwnerMid(track).first)
    }.getOrDefault("")

    /** The parts of the track's video, one track each; a one-part video gives just the track. */
    internal suspend fun expandIfSeries(track: Track): List<Track> =
        app.biliApi.listArchiveParts(track.bvid.ifBlank { BilibiliApi.parseBvid(track.id).orEmpty() }).ifEmpty { listOf(track) }

    fun openPlaySourceSheet() {
        val t = _playback.value.current ?: return
        _playSource.value = PlaySourceUiState(visible = true)
        viewModelScope.launch {
            val parts = runCatching { expandIfSeries(t) }.getOrDefault(listOf(t))
            _playSource.update { s ->
                s.copy(sources = parts.mapIndexed { i, p -> PlaySourceItem(p, "P${i + 1} · ${p.title}", p.id == t.id || p.cid == t.cid) })
            }
        }
    }

    fun dismissPlaySourceSheet() {
        _playSource.value = PlaySourceUiState()
    }

    /** Plays the chosen part, with all the parts as the queue. */
    fun selectPlaySource(item: PlaySourceItem) {
        val parts = _playSource.value.sources.map { it.track }
        dismissPlaySourceSheet()
        playTrack(item.track, parts, false, false, "选集 · ${parts.size} P", "parts-${item.track.bvid}")
    }

    // TODO([player]) stub
    fun seek(positionMs: Long) {}

    // TODO([player]) stub
    fun seekRelative(seconds: Float) {}

    // TODO([player]) stub
    fun setPlaybackSpeed(speed: Float) {}

    // TODO([player]) stub
    fun currentPlaybackSpeed(): Float = 1f

    // TODO([player]) stub
    fun cyclePlayMode() {}

    // TODO([player]) stub
    fun enqueue(track: Track) {}

    // TODO([player]) stub
    internal fun ensureService() {}

    // TODO([screens A]) stub
    fun toggleNotInterested(track: Track? = null) {}

    // TODO([screens A]) stub
    fun onSearchQueryChange(query: String) {}

    // TODO([screens A]) stub
    fun search() {}

    // TODO([screens A]) stub
    fun requestPreviousVideo() {}

    // TODO([screens C]) stub
    fun openCollectSheet(track: Track? = null, enqueueAfterFav: Boolean = false) {}

    // TODO([screens C]) stub
    fun openBiliCollectSheet(track: Track?) {}

    // TODO([screens B]) stub (comments and UP space: screens-b2)
    fun openComments() {}

    // TODO([screens B]) stub (comments and UP space: screens-b2)
    fun openUpSpace(track: Track) {}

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

    // endregion

    companion object {
        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            initializer { AppViewModel(MelsanixApp.instance) }
        }
    }
}
