package com.melsanix.mobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.AudioQuality
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.data.ReplayGainMode
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.domain.AuthSession
import com.melsanix.mobile.domain.MusicSourceType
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
import kotlinx.coroutines.withContext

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

    fun refreshMeStats() {
        viewModelScope.launch {
            val bili = withContext(Dispatchers.IO) { biliSession() }
            val cached = app.trackCache.list()
            _me.update {
                it.copy(
                    sessions = listOf(bili),
                    likedCount = app.liked.tracks().size,
                    recentCount = app.recent.tracks().size,
                    playlistCount = app.localPlaylists.list().size,
                    hiddenCount = app.notInterested.tracks().size,
                    offlineCount = cached.size,
                    cacheSizeLabel = formatBytes(cached.sumOf { c -> c.sizeBytes }),
                )
            }
        }
    }

    /** The Bilibili session from the login cookie, with the name and face the nav endpoint gives. */
    private suspend fun biliSession(): AuthSession {
        if (!app.biliApi.isLoggedInCookie()) return AuthSession(MusicSourceType.BILIBILI)
        val data = runCatching {
            app.biliApi.getJson("https://api.bilibili.com/x/web-interface/nav", app.biliApi.mergedCookie()).optJSONObject("data")
        }.getOrNull()
        return AuthSession(MusicSourceType.BILIBILI, true, data?.optString("uname")?.ifBlank { null }, data?.optString("face")?.ifBlank { null })
    }

    /** Only Bilibili has a sign-in; a failure is shown as a toast. */
    fun requestLogin(source: MusicSourceType) {
        if (source != MusicSourceType.BILIBILI) return
        viewModelScope.launch {
            val error = app.biliApi.signIn()
            if (error != null) _toast.value = error
            refreshMeStats()
        }
    }

    fun requestLogout(source: MusicSourceType) {
        if (source != MusicSourceType.BILIBILI) return
        app.biliApi.clearLoginCookie()
        refreshMeStats()
    }

    fun setVideoMode(enabled: Boolean) {
        viewModelScope.launch { app.playerPrefs.setVideoMode(enabled) }
    }

    fun setGestureMode(mode: VideoGestureMode) {
        viewModelScope.launch { app.playerPrefs.setGestureMode(mode) }
    }

    fun setDownloadQuality(quality: AudioQuality) {
        viewModelScope.launch { app.playerPrefs.setDownloadQuality(quality) }
    }

    fun setGaplessEnabled(enabled: Boolean) {
        viewModelScope.launch { app.playerPrefs.setGaplessEnabled(enabled) }
    }

    fun setReplayGainMode(mode: ReplayGainMode) {
        viewModelScope.launch { app.playerPrefs.setReplayGainMode(mode) }
    }

    fun openImportPlaylistSheet() {
        // TODO([screens C]) stub
        _importPlaylist.update { it.copy(visible = true) }
    }

    fun setAudioQuality(quality: AudioQuality) {
        // TODO([player]) stub
        viewModelScope.launch { app.playerPrefs.setQuality(quality) }
    }

    fun setPlaybackSpeed(speed: Float) {
        // TODO([player]) stub
    }

    fun setVideoBrightness(adjust: Float) {
        // TODO([player]) stub
    }

    fun refreshCacheManager() {
        // TODO([player]) stub
        viewModelScope.launch {
            val tracks = app.trackCache.list().sortedWith(CachedAtDescending())
            _cacheManager.value = CacheManagerUiState(tracks = tracks, downloadBytes = tracks.sumOf { it.sizeBytes })
            refreshMeStats()
        }
    }

    fun removeCachedTrack(trackId: String) {
        // TODO([player]) stub
        viewModelScope.launch { app.trackCache.remove(trackId); refreshCacheManager() }
    }

    fun clearOfflineCacheOnly() {
        // TODO([player]) stub
        viewModelScope.launch { app.trackCache.clear(); refreshCacheManager() }
    }

    fun clearStreamCacheOnly() {
        // TODO([player]) stub
        refreshCacheManager()
    }

    fun clearStreamCache() {
        // TODO([player]) stub
        clearStreamCacheOnly()
        clearOfflineCacheOnly()
    }

    fun clearCache() {
        // TODO([player]) stub
        clearStreamCache()
    }

    // endregion

    // region [ai]

    // endregion

    companion object {
        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            initializer { AppViewModel(MelsanixApp.instance) }
        }
    }
}
