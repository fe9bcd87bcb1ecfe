package com.melsanix.mobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.ExternalPlaylistImporter
import com.melsanix.mobile.data.listArchiveParts
import com.melsanix.mobile.data.purgeInvalidFromFav
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.RecommendationEventType
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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

    internal val localPl get() = app.localPlaylists
    internal val likedStore get() = app.liked
    internal val recentStore get() = app.recent
    internal val coverStore get() = app.playlistCovers
    internal val biliApi get() = app.biliApi
    internal val registry get() = app.sourceRegistry
    /** This session's plays, oldest first like RecentStore; the stored ones are loaded at start. */
    internal val sessionRecent = mutableListOf<Track>()
    internal var playlistOpenSeq = 0
    private var playlistJob: Job? = null
    private var lastExplicitPlaylistPlayMs = 0L
    private val playlistPageSize = 40
    private val importer by lazy { ExternalPlaylistImporter(app.biliApi) }
    private var importJob: Job? = null
    private val importBatch = 50

    init {
        viewModelScope.launch { sessionRecent.addAll(0, runCatching { recentStore.tracks() }.getOrDefault(emptyList())) }
    }

    internal suspend fun applyCover(playlist: Playlist): Playlist =
        runCatching { coverStore.apply(playlist) }.getOrDefault(playlist)

    /** The parts of a multi-part video, or the track alone. */
    internal suspend fun expandIfSeries(track: Track): List<Track> {
        val bvid = track.bvid.ifBlank { BilibiliApi.parseBvid(track.id).orEmpty() }
        if (bvid.isBlank()) return listOf(track)
        val parts = runCatching { biliApi.listArchiveParts(bvid) }.getOrDefault(emptyList())
        return if (parts.size > 1) parts else listOf(track)
    }

    fun refreshLibrary() {
        viewModelScope.launch {
            val liked = runCatching { applyCover(likedStore.toPlaylist()) }.getOrNull()
            val locals = runCatching { localPl.list().map { applyCover(it.toPlaylist()) } }.getOrDefault(emptyList())
            val loggedIn = biliApi.isLoggedInCookie()
            // Folder lists carry no cover: keep the ones filled in by opening a folder.
            val covers = _library.value.biliPlaylists.associate { it.id to it.coverUrl }
            val bili = if (!loggedIn) emptyList() else runCatching {
                biliApi.favFolders().map { applyCover(Playlist(it.id, it.title, covers[it.id], it.count)) }
            }.getOrElse { _library.value.biliPlaylists }
            val offline = runCatching { app.trackCache.list().size }.getOrDefault(0)
            val recent = sessionRecent.reversed().distinctBy { it.id }
            _library.value = LibraryUiState(loggedIn, bili, offline, liked, locals, recent)
            _home.update { it.copy(playlists = bili, biliLoggedIn = loggedIn) }
        }
    }

    fun createLocalPlaylist(name: String) {
        viewModelScope.launch {
            val id = localPl.create(name)
            _toast.value = "已创建歌单「${localPl.list().firstOrNull { it.id == id }?.title ?: name}」"
            refreshLibrary()
            refreshHome()
        }
    }

    fun removeFromRecent(trackId: String) {
        sessionRecent.removeAll { it.id == trackId }
        viewModelScope.launch {
            runCatching { recentStore.remove(trackId) }
            refreshLibrary()
            refreshHome()
        }
    }

    fun clearRecent() {
        sessionRecent.clear()
        viewModelScope.launch {
            runCatching { recentStore.clear() }
            refreshLibrary()
            refreshHome()
        }
    }

    fun openRecentPlaylist() {
        openPlaylist(Playlist("recent", "最近播放", sessionRecent.lastOrNull()?.coverUrl, sessionRecent.size))
    }

    fun requestLogin(source: MusicSourceType) {
        if (source != MusicSourceType.BILIBILI) return
        viewModelScope.launch {
            _toast.value = biliApi.signIn() ?: "已登录 B 站"
            refreshLibrary()
            refreshHome()
            if (_collect.value.visible) refreshCollectBiliFolders()
        }
    }

    fun openPlaylist(playlist: Playlist) {
        playlistJob?.cancel()
        val seq = ++playlistOpenSeq
        _playlistDetail.value = PlaylistDetailUiState(playlist = playlist, loading = true, requestSeq = seq)
        playlistJob = viewModelScope.launch { loadPlaylistDetail(playlist, seq) }
    }

    fun cancelPlaylistLoad() {
        playlistJob?.cancel()
        playlistOpenSeq++
        _playlistDetail.update { it.copy(loading = false, loadingMore = false) }
    }

    fun refreshPlaylistDetail() {
        _playlistDetail.value.playlist?.let { openPlaylist(it) }
    }

    fun loadPlaylistNextPage() = loadPlaylistPage(_playlistDetail.value.page + 1)

    fun loadPlaylistPrevPage() = loadPlaylistPage(_playlistDetail.value.page - 1)

    /** Bilibili folders load 40 tracks a page; local, liked and recent lists are loaded whole. */
    private fun loadPlaylistPage(page: Int) {
        val cur = _playlistDetail.value
        val pl = cur.playlist ?: return
        val knownPages = (cur.total + playlistPageSize - 1) / playlistPageSize
        if (cur.loading || cur.loadingMore || page < 1 || (page > cur.page && !cur.hasMore && page > knownPages)) return
        if (pl.id.startsWith("local-") || pl.id == "recent" || pl.source != MusicSourceType.BILIBILI) return
        val seq = playlistOpenSeq
        _playlistDetail.update { it.copy(loadingMore = true) }
        playlistJob = viewModelScope.launch {
            val result = runCatching { biliApi.favTracksPage(pl.id, page, playlistPageSize, true) }
            if (seq != playlistOpenSeq) return@launch
            result.onSuccess { p ->
                _playlistDetail.update {
                    it.copy(tracks = p.tracks, page = page, hasMore = p.hasMore, total = p.total.takeIf { t -> t > 0 } ?: it.total, loadingMore = false, error = null)
                }
            }.onFailure { e ->
                _playlistDetail.update { it.copy(loadingMore = false) }
                _toast.value = e.message ?: "加载失败"
            }
        }
    }

    fun playFromPlaylistDetail(track: Track?, list: List<Track>) {
        val start = track ?: list.firstOrNull() ?: return
        val pl = _playlistDetail.value.playlist
        playTrack(start, list, false, false, pl?.title, pl?.id)
    }

    /** Marks a play the user started from a playlist; a repeat tap within 600 ms is dropped. */
    fun markExplicitPlaylistPlay(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastExplicitPlaylistPlayMs < 600) return false
        lastExplicitPlaylistPlayMs = now
        return true
    }

    fun renameLocalPlaylist(playlistId: String, name: String) {
        viewModelScope.launch {
            localPl.rename(playlistId, name)
            val renamed = localPl.list().firstOrNull { it.id == playlistId }?.let { applyCover(it.toPlaylist()) }
            if (renamed != null && _playlistDetail.value.playlist?.id == playlistId) {
                _playlistDetail.update { it.copy(playlist = renamed) }
            }
            refreshHome()
            refreshLibrary()
        }
    }

    fun setPlaylistCover(playlistId: String, uri: String?) {
        viewModelScope.launch {
            SetPlaylistCover(uri, this@AppViewModel, playlistId).run()
            refreshLibrary()
        }
    }

    fun removeFromLocalPlaylist(playlistId: String, trackId: String) {
        viewModelScope.launch {
            RemoveFromLocalPlaylist(playlistId, this@AppViewModel, trackId).run()
            refreshLibrary()
        }
    }

    fun cleanInvalidInCurrentBiliFav() {
        val pl = _playlistDetail.value.playlist ?: return
        viewModelScope.launch {
            _toast.value = "正在清理失效视频…"
            val result = runCatching { biliApi.purgeInvalidFromFav(pl.id) }
                .getOrElse { e -> _toast.value = e.message ?: "清理失败"; return@launch }
            _toast.value = result.message
            if (_playlistDetail.value.playlist?.id == pl.id) openPlaylist(pl)
            refreshLibrary()
        }
    }

    fun cleanInvalidInAllBiliFavs() {
        viewModelScope.launch {
            if (!biliApi.isLoggedInCookie()) {
                _toast.value = "请先登录 B 站"
                return@launch
            }
            _toast.value = "正在清理全部收藏夹…"
            val before = runCatching { biliApi.favFolders() }
                .getOrElse { e -> _toast.value = e.message ?: "收藏夹加载失败"; return@launch }
            before.forEach { f -> runCatching { biliApi.purgeInvalidFromFav(f.id) } }
            // The official clean reports no count, so the removed items are counted from the folder sizes.
            val after = runCatching { biliApi.favFolders() }.getOrDefault(before)
            _toast.value = "已清理 ${before.size} 个收藏夹，删除 ${before.sumOf { it.count } - after.sumOf { it.count }} 条失效"
            refreshLibrary()
        }
    }

    fun openCollectSheet(track: Track? = null, openBiliTab: Boolean = false) {
        viewModelScope.launch { openCollectSheetLoad(track, openBiliTab) }
    }

    fun openBiliCollectSheet(track: Track?) = openCollectSheet(track, true)

    fun setCollectTab(tab: CollectTab) = _collect.update { it.copy(tab = tab) }

    fun dismissCollectSheet() = _collect.update { it.copy(visible = false) }

    fun refreshCollectBiliFolders() {
        val st = _collect.value
        viewModelScope.launch { openCollectSheetLoad(st.track, st.tab == CollectTab.Bili) }
    }

    fun collectToPlaylist(playlistId: String) {
        val t = _collect.value.track ?: return
        viewModelScope.launch {
            val added = localPl.addTrack(playlistId, t)
            if (added) recordEvent(t, RecommendationEventType.COLLECT_LOCAL)
            val title = localPl.list().firstOrNull { it.id == playlistId }?.title ?: "歌单"
            _collect.update { it.copy(visible = false, toast = if (added) "已加入「$title」" else "「$title」里已有这首") }
            refreshHome()
            refreshLibrary()
        }
    }

    fun collectCreateAndAdd(name: String) {
        viewModelScope.launch { collectToPlaylist(localPl.create(name)) }
    }

    fun collectSeriesToLocal(playlistId: String) {
        viewModelScope.launch {
            collectSeriesToLocal(null, playlistId)
            refreshLibrary()
        }
    }

    fun collectCreateSeriesAndAdd(name: String) {
        viewModelScope.launch {
            collectSeriesToLocal(null, localPl.create(name))
            refreshLibrary()
        }
    }

    fun setCollectBiliFolder(folderId: String) = _collect.update { it.copy(selectedBiliFolderId = folderId) }

    fun collectToSelectedBiliFolder() = collectToBiliFolder(series = false)

    fun collectSeriesToSelectedBiliFolder() = collectToBiliFolder(series = true)

    private fun collectToBiliFolder(series: Boolean) {
        val st = _collect.value
        val t = st.track ?: return
        if (st.biliSyncing) return
        val folderId = st.selectedBiliFolderId.orEmpty()
        _collect.update { it.copy(biliSyncing = true) }
        viewModelScope.launch {
            // Parts of one video share its aid, so each video is sent once.
            val videos = (if (series) expandIfSeries(t) else listOf(t)).distinctBy { it.bvid.ifBlank { it.id } }
            val errors = videos.mapNotNull { biliApi.addToFavFolder(folderId, it) }
            val title = st.biliFolders.firstOrNull { it.id == folderId }?.title ?: "收藏夹"
            _collect.update {
                if (errors.size == videos.size) it.copy(biliSyncing = false, toast = errors.first())
                else it.copy(biliSyncing = false, visible = false, toast = "已收藏到 B 站「$title」")
            }
            refreshLibrary()
        }
    }

    fun createBiliFolderAndCollect(name: String) {
        viewModelScope.launch {
            val (id, err) = biliApi.createFavFolder(name, 0)
            if (id == null) {
                _collect.update { it.copy(toast = err) }
                return@launch
            }
            _collect.update {
                it.copy(biliFolders = it.biliFolders + BiliFavOption(id, name.trim(), 0), selectedBiliFolderId = id)
            }
            collectToSelectedBiliFolder()
        }
    }

    fun openImportPlaylistSheet() {
        _importPlaylist.value = ImportPlaylistUiState(visible = true)
    }

    fun dismissImportPlaylistSheet() {
        importJob?.cancel()
        _importPlaylist.value = ImportPlaylistUiState()
    }

    fun onImportPlaylistInput(text: String) = _importPlaylist.update { it.copy(input = text, message = null) }

    fun startImportPlaylist() {
        val input = _importPlaylist.value.input
        if (_importPlaylist.value.busy) return
        _importPlaylist.value = ImportPlaylistUiState(visible = true, input = input, busy = true, message = "正在解析…")
        importJob = viewModelScope.launch {
            val (parsed, msg) = withContext(Dispatchers.IO) {
                runCatching { importer.parseForImport(input) }.getOrElse { null to (it.message ?: "解析失败") }
            }
            if (parsed == null) {
                _importPlaylist.update { it.copy(busy = false, message = msg) }
                return@launch
            }
            _importPlaylist.update { it.copy(parsed = parsed, total = parsed.songs.size, message = null) }
            matchImportBatch()
        }
    }

    fun continueImportPlaylist() {
        val st = _importPlaylist.value
        if (st.busy || st.parsed == null || !st.paused) return
        _importPlaylist.update { it.copy(busy = true, paused = false) }
        importJob = viewModelScope.launch { matchImportBatch() }
    }

    /** Matches the next 50 songs on Bilibili and saves the matches; pauses while songs remain. */
    private suspend fun matchImportBatch() {
        val st = _importPlaylist.value
        val parsed = st.parsed ?: return
        val offset = st.done
        val batch = parsed.songs.drop(offset).take(importBatch)
        val result = importer.matchSongsBatch(batch, { done, _, current ->
            _importPlaylist.update { it.copy(done = offset + done, current = current) }
        }, parsed.platform)
        val pid = st.savedPlaylistId ?: if (result.matched.isEmpty()) null else localPl.create(parsed.name)
        if (pid != null) result.matched.forEach { localPl.addTrack(pid, it) }
        val done = offset + batch.size
        val matched = st.matched + result.matched
        val missing = st.missing + result.missing
        val finished = done >= parsed.songs.size
        _importPlaylist.update {
            it.copy(
                busy = false, done = done, matched = matched, missing = missing, savedPlaylistId = pid, paused = !finished,
                message = if (finished) "已导入「${parsed.name}」：匹配 ${matched.size} 首，未匹配 ${missing.size} 首"
                else "已匹配 $done/${parsed.songs.size} 首，继续匹配剩下的歌？",
            )
        }
        refreshLibrary()
        refreshHome()
    }

    fun refreshHome() {
        // TODO([screens A]) stub
    }

    internal fun recordEvent(track: Track, type: RecommendationEventType) {
        // TODO([screens A]) stub
    }

    fun beginReplaceTrack(track: Track, playlistId: String? = null) {
        // TODO([screens A]) stub
    }

    fun openUpSpace(track: Track) {
        // TODO([screens B]) stub
    }

    fun refreshCacheManager() {
        // TODO([player]) stub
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
