package com.melsanix.mobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.searchMusic
import com.melsanix.mobile.data.searchPage
import com.melsanix.mobile.data.searchSuggestTerms
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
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

    // Home, search, not interested

    private var suggestJob: Job? = null
    private var searchJob: Job? = null

    init {
        viewModelScope.launch { _notInterestedTracks.value = app.notInterested.tracks() }
    }

    /** Reloads Home from the stores: local playlists (liked first), Bili favourite folders when logged in, recent plays. */
    fun refreshHome() {
        viewModelScope.launch {
            val loggedIn = app.biliApi.isLoggedInCookie()
            val liked = app.liked.toPlaylist()
            val local = app.localPlaylists.list().map { it.toPlaylist() }
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            _home.update {
                it.copy(
                    recent = app.recent.tracks(),
                    localPlaylists = listOfNotNull(liked.takeIf { l -> l.trackCount > 0 }) + local,
                    biliLoggedIn = loggedIn,
                    greeting = when (hour) { in 5..10 -> "早上好"; in 11..13 -> "中午好"; in 14..18 -> "下午好"; else -> "晚上好" },
                    avatarUrl = _me.value.sessions.firstOrNull { s -> s.isLoggedIn }?.avatarUrl,
                )
            }
            val favs = if (loggedIn) runCatching { app.biliApi.favFolders() }.getOrNull() else emptyList()
            if (favs != null) _home.update { it.copy(playlists = favs.map { f -> Playlist(f.id, f.title, null, f.count) }) }
        }
    }

    fun clearRecent() {
        viewModelScope.launch { app.recent.clear(); refreshHome() }
    }

    fun removeFromRecent(trackId: String) {
        viewModelScope.launch { app.recent.remove(trackId); refreshHome() }
    }

    /** The recent plays as a playlist page. */
    fun openRecentPlaylist() {
        openPlaylist(Playlist("recent", "最近播放", _home.value.recent.firstOrNull()?.coverUrl, _home.value.recent.size))
    }

    fun onSearchQueryChange(query: String) {
        _search.update { it.copy(query = query) }
        suggestJob?.cancel()
        if (query.isBlank()) {
            _search.update { it.copy(suggestions = emptyList()) }
            return
        }
        suggestJob = viewModelScope.launch {
            delay(250)
            val terms = app.biliApi.searchSuggestTerms(query, 8)
            _search.update { if (it.query == query) it.copy(suggestions = terms) else it }
        }
    }

    fun applySearchSuggestion(term: String) {
        _search.update { it.copy(query = term) }
        submitSearch()
    }

    fun submitSearch() {
        suggestJob?.cancel()
        val query = _search.value.query.trim()
        if (query.isEmpty()) return
        if (BilibiliApi.parseBvid(query) != null) return submitPastedLink()
        searchJob?.cancel()
        _search.update { it.copy(suggestions = emptyList(), results = emptyList(), isSearching = true, message = null, page = 0, hasMore = false, total = 0) }
        searchJob = viewModelScope.launch { loadSearchPage(query, 1) }
    }

    fun loadMoreSearch() {
        val s = _search.value
        if (!s.hasMore || s.loadingMore || s.isSearching || s.query.isBlank()) return
        _search.update { it.copy(loadingMore = true) }
        searchJob = viewModelScope.launch { loadSearchPage(s.query.trim(), s.page + 1) }
    }

    /** One page of results: the music zone, or all videos through searchPage with its fallbacks. */
    private suspend fun loadSearchPage(query: String, page: Int) {
        val musicOnly = _search.value.musicOnly
        val result = runCatching {
            app.biliApi.ensureGuestCookies()
            if (musicOnly) {
                app.biliApi.searchMusic(query, SEARCH_PAGE_SIZE, page).let { BilibiliApi.SearchPage(it, it.size >= SEARCH_PAGE_SIZE, page) }
            } else {
                app.biliApi.searchPage(query, page, SEARCH_PAGE_SIZE, "totalrank", true)
            }
        }
        _search.update { s ->
            result.fold(
                onSuccess = { p ->
                    val merged = if (page == 1) p.tracks else (s.results + p.tracks).distinctBy { it.id }
                    s.copy(
                        results = merged, page = page, hasMore = p.hasMore && p.tracks.isNotEmpty(),
                        total = maxOf(p.numResults, merged.size), isSearching = false, loadingMore = false,
                        message = when {
                            merged.isEmpty() -> "没有找到「$query」相关的结果"
                            p.resultKeyword.isNotBlank() && p.resultKeyword != query -> "已为你搜索「${p.resultKeyword}」"
                            else -> null
                        },
                    )
                },
                onFailure = { e -> s.copy(isSearching = false, loadingMore = false, message = "搜索失败：${e.message ?: "网络错误"}") },
            )
        }
    }

    /** Searches the music zone only (true) or all videos (false); runs the current query again. */
    fun toggleSearchPlatform(musicOnly: Boolean) {
        _search.update { it.copy(musicOnly = musicOnly) }
        if (_search.value.query.isNotBlank()) submitSearch()
    }

    /** A pasted video link or BV id: lists that video's parts. */
    fun submitPastedLink() {
        val bvid = BilibiliApi.parseBvid(_search.value.query)
        if (bvid == null) {
            _toast.value = "没有识别到视频链接"
            return
        }
        searchJob?.cancel()
        _search.update { it.copy(suggestions = emptyList(), isSearching = true, message = null) }
        searchJob = viewModelScope.launch {
            val tracks = runCatching { app.biliApi.viewTracks(bvid, app.biliApi.mergedCookie()) }.getOrDefault(emptyList())
            _search.update {
                it.copy(results = tracks, isSearching = false, page = 1, hasMore = false, total = tracks.size, message = if (tracks.isEmpty()) "没有找到视频 $bvid" else null)
            }
        }
    }

    fun playSearchTrackFromImmersiveVideo(track: Track) {
        _search.update { it.copy(fromImmersiveVideo = true) }
        playSearchTrack(track)
    }

    fun beginReplaceTrack(track: Track, playlistId: String? = null) {
        _trackReplace.value = TrackReplaceUiState(true, track.title, track.id, playlistId)
        onSearchQueryChange(track.title)
    }

    /** Puts the picked track in place of the one being replaced, in its playlist or in the queue. */
    fun applyReplaceTrack(track: Track) {
        val r = _trackReplace.value
        val oldId = r.oldTrackId ?: return
        _trackReplace.value = TrackReplaceUiState()
        val pid = r.playlistId
        if (pid != null) {
            viewModelScope.launch {
                app.localPlaylists.removeTrack(pid, oldId)
                app.localPlaylists.addTrack(pid, track)
                refreshHome()
                _playlistDetail.value.playlist?.takeIf { it.id == pid }?.let { openPlaylist(it) }
                _toast.value = "已替换为「${track.title}」"
            }
            return
        }
        val swap = { list: List<Track> -> list.map { if (it.id == oldId) track else it } }
        _playback.update { it.copy(queue = swap(it.queue)) }
        _queueTracks.update(swap)
        _toast.value = "已替换为「${track.title}」"
    }

    fun cancelReplaceTrack() {
        _trackReplace.value = TrackReplaceUiState()
    }

    /** Marks the track (the current one by default) as not interesting, or takes the mark back. */
    fun toggleNotInterested(track: Track? = null) {
        val target = track ?: _playback.value.current ?: return
        if (_notInterestedTracks.value.any { it.id == target.id }) return undoNotInterested(target)
        viewModelScope.launch {
            app.notInterested.add(target)
            _notInterestedTracks.value = app.notInterested.tracks()
            _recommend.update { it.copy(notInterestedIds = it.notInterestedIds + target.id) }
            _actionToast.value = ActionToast("已减少推荐「${target.title}」", "撤销", actionId = "undo_not_interested")
        }
    }

    /** Drops a search that was run over the immersive video, so the search tab opens clean. */
    fun clearSearchFromImmersiveVideo() {
        if (_search.value.fromImmersiveVideo) _search.value = SearchUiState()
    }

    // TODO([screens C]) stub
    fun openCollectSheet(track: Track) {
        _collect.update { it.copy(track = track, visible = true) }
    }

    // TODO([screens D]) stub
    fun requestLogin(source: MusicSourceType) {
        viewModelScope.launch { app.biliApi.signIn()?.let { _toast.value = it }; refreshHome() }
    }

    // TODO([screens A] Recommend, screens-a2) stub
    fun setRecommendSegment(segment: RecommendSegment) {
    }

    // TODO([screens A] Recommend, screens-a2) stub
    fun startRecommendIfReady() {
    }

    fun onEnterRecommend() {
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

    // endregion

    companion object {
        private const val SEARCH_PAGE_SIZE = 20

        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            initializer { AppViewModel(MelsanixApp.instance) }
        }
    }
}
