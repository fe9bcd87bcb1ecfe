package com.melsanix.mobile.ui

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.AudioQuality
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.data.TrackCacheStore
import com.melsanix.mobile.domain.RecommendationEvent
import com.melsanix.mobile.domain.RecommendationEventType
import com.melsanix.mobile.playback.PlaybackService
import com.melsanix.mobile.ui.components.SLEEP_PRESETS
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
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

    private val engine get() = app.playerEngine
    internal val recentStore get() = app.recent

    /** This run's plays, oldest first. */
    internal val sessionRecent = mutableListOf<Track>()
    private var playJob: Job? = null
    private var tickJob: Job? = null
    private var sleepJob: Job? = null
    private var lastSave: Job? = null
    private var trackListenMs = 0L
    private var stretchMs = 0L
    private val skip: (Int) -> Unit = { if (it > 0) next() else previous() }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _playback.update { it.copy(isPlaying = isPlaying) }
            tickJob?.cancel()
            if (isPlaying) tickJob = viewModelScope.launch { tick() } else saveCurrentPosition(false, null)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            _playback.update { it.copy(isLoading = playbackState == Player.STATE_BUFFERING, durationMs = durationOr(it.durationMs)) }
            if (playbackState == Player.STATE_ENDED) advance(1, auto = true)
        }

        override fun onPlayerError(error: PlaybackException) {
            _playback.update { it.copy(isLoading = false, isPlaying = false) }
            _toast.value = "播放失败：${error.errorCodeName}"
        }
    }

    init {
        engine.player.addListener(playerListener)
        engine.onSkip = skip
        viewModelScope.launch { playerSettings.collect { app.currentQualityQn = it.quality.qn } }
    }

    override fun onCleared() {
        engine.player.removeListener(playerListener)
        if (engine.onSkip === skip) engine.onSkip = null
        super.onCleared()
    }

    fun playTrack(
        track: Track,
        queue: List<Track>,
        localOnly: Boolean,
        fromSeries: Boolean = false,
        sourceLabel: String? = null,
        sourceId: String? = null,
    ) {
        setQueue(if (queue.any { it.id == track.id }) queue else listOf(track) + queue)
        _recommend.update { it.copy(sourceLabel = sourceLabel, sourceId = sourceId) }
        startTrack(track)
    }

    /** A search result plays at once and joins the queue right after the current track. */
    fun playSearchTrack(track: Track) {
        val q = _queueTracks.value.filterNot { it.id == track.id }.toMutableList()
        q.add(q.indexOfFirst { it.id == _playback.value.current?.id } + 1, track)
        playTrack(track, q, false, false, "搜索", "search")
    }

    fun togglePlay() {
        val p = engine.player
        val current = _playback.value.current ?: return
        when {
            p.playWhenReady -> {
                p.pause()
                stretchMs = 0L
            }
            p.playbackState == Player.STATE_IDLE || engine.current?.id != current.id -> startTrack(current)
            else -> p.play()
        }
    }

    fun next() = advance(1, auto = false)

    fun previous() = advance(-1, auto = false)

    fun seek(positionMs: Long) {
        val d = durationOr(0L)
        val to = if (d > 0) positionMs.coerceIn(0L, d) else positionMs.coerceAtLeast(0L)
        engine.player.seekTo(to)
        _playback.update { it.copy(positionMs = to) }
    }

    /** Moves the position by [deltaSec] seconds (negative: back). */
    fun seekRelative(deltaSec: Float) = seek(engine.player.currentPosition + (deltaSec * 1000).toLong())

    fun setPlaybackSpeed(speed: Float) = engine.player.setPlaybackSpeed(speed.coerceIn(0.25f, 4f))

    fun currentPlaybackSpeed(): Float = engine.player.playbackParameters.speed

    fun cyclePlayMode() {
        _playMode.value = PlayModeLabel.entries[(_playMode.value.ordinal + 1) % PlayModeLabel.entries.size]
    }

    /** Pauses playback after [minutes]; 0 cancels. A value outside the presets is kept as the custom one. */
    fun startSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        _sleepSelectedMinutes.value = minutes.coerceAtLeast(0)
        _sleepRemainingMs.value = 0L
        if (minutes <= 0) return
        if (minutes !in SLEEP_PRESETS) _sleepCustomMinutes.value = minutes
        val end = SystemClock.elapsedRealtime() + minutes * 60_000L
        sleepJob = viewModelScope.launch {
            while (true) {
                val left = end - SystemClock.elapsedRealtime()
                if (left <= 0L) break
                _sleepRemainingMs.value = left
                delay(minOf(1000L, left))
            }
            _sleepRemainingMs.value = 0L
            _sleepSelectedMinutes.value = 0
            // A track still loading would start on its own: that load stops too.
            playJob?.cancel()
            engine.player.pause()
            _playback.update { it.copy(isLoading = false) }
            _toast.value = "定时结束，已暂停播放"
        }
    }

    /** The quality of the next play URL; the current track keeps its stream. */
    fun setAudioQuality(quality: AudioQuality) {
        app.currentQualityQn = quality.qn
        viewModelScope.launch { app.playerPrefs.setQuality(quality) }
        _toast.value = "音质：${quality.label}，下一首生效"
    }

    fun moveQueueItem(from: Int, to: Int) {
        val q = _queueTracks.value.toMutableList()
        if (from !in q.indices || to !in q.indices) return
        q.add(to, q.removeAt(from))
        setQueue(q)
    }

    fun removeFromQueue(trackId: String) {
        val q = _queueTracks.value
        val i = q.indexOfFirst { it.id == trackId }
        if (i < 0) return
        val rest = q.filterNot { it.id == trackId }
        setQueue(rest)
        if (_playback.value.current?.id != trackId) return
        if (rest.isEmpty()) stopPlayback() else startTrack(rest[i % rest.size])
    }

    fun queuePlayNext(track: Track) {
        val current = _playback.value.current ?: return playTrack(track, listOf(track), false)
        if (track.id == current.id) return
        val q = _queueTracks.value.filterNot { it.id == track.id }.toMutableList()
        q.add(q.indexOfFirst { it.id == current.id } + 1, track)
        setQueue(q)
        _toast.value = "下一首播放：${track.title}"
    }

    fun enqueue(track: Track) {
        if (_playback.value.current == null) return playTrack(track, listOf(track), false)
        if (_queueTracks.value.none { it.id == track.id }) setQueue(_queueTracks.value + track)
        _toast.value = "已加入播放队列"
    }

    /** The current track first, the rest in a new random order. */
    fun shuffleQueue() {
        val id = _playback.value.current?.id
        val q = _queueTracks.value
        setQueue(q.filter { it.id == id } + q.filterNot { it.id == id }.shuffled())
    }

    /** Keeps only the current track. */
    fun clearQueue() = setQueue(listOfNotNull(_playback.value.current))

    fun cacheCurrentTrack() {
        val t = _playback.value.current ?: run { _toast.value = "没有正在播放的歌曲"; return }
        downloadTrack(t)
    }

    /** Downloads the track's audio (download quality) for offline play. */
    fun downloadTrack(track: Track) {
        viewModelScope.launch {
            _toast.value = "正在缓存：${track.title}"
            _toast.value = try {
                val t = app.biliApi.resolvePlayUrl(track, playerSettings.value.downloadQuality.qn, false)
                val file = withContext(Dispatchers.IO) {
                    val f = File(File(app.filesDir, "offline").apply { mkdirs() }, t.id.replace(Regex("[^A-Za-z0-9_-]"), "_"))
                    val conn = app.biliApi.open(t.streamUrl, app.biliApi.mergedCookie(), "https://www.bilibili.com")
                    try { conn.inputStream.use { input -> f.outputStream().use { input.copyTo(it) } } } finally { conn.disconnect() }
                    f
                }
                app.trackCache.put(TrackCacheStore.CachedTrack(track, System.currentTimeMillis(), file.path, file.length()))
                "已缓存：${track.title}"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "缓存失败：${e.message}"
            }
            refreshCacheManager()
        }
    }

    fun refreshCacheManager() {
        viewModelScope.launch {
            _cacheManager.update { it.copy(loading = true) }
            val tracks = app.trackCache.list().sortedWith(CachedAtDescending())
            val stream = withContext(Dispatchers.IO) { engine.streamCacheBytes() }
            val offline = tracks.sumOf { it.sizeBytes }
            _cacheManager.value = CacheManagerUiState(false, tracks, offline, stream)
            _me.update { it.copy(cacheSizeLabel = sizeLabel(offline + stream), offlineCount = tracks.size) }
            _library.update { it.copy(offlineCount = tracks.size) }
        }
    }

    fun removeCachedTrack(trackId: String) = clearing("已删除缓存") { app.trackCache.remove(trackId) }

    fun clearOfflineCacheOnly() = clearing("已清除下载") { app.trackCache.clear() }

    fun clearStreamCacheOnly() = clearing("已清除流缓存") { withContext(Dispatchers.IO) { engine.clearStreamCache() } }

    /** Downloads and the stream cache. */
    fun clearStreamCache() = clearing("已清除全部缓存") {
        app.trackCache.clear()
        withContext(Dispatchers.IO) { engine.clearStreamCache() }
    }

    private fun clearing(done: String, work: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { work() }
            _toast.value = done
            refreshCacheManager()
        }
    }

    internal fun ensureService() {
        runCatching { app.startService(Intent(app, PlaybackService::class.java)) }
    }

    fun dismissLongPlayHint() {
        _longPlayHint.value = null
        stretchMs = 0L
    }

    /** Saves t's position after the previous save; a finished listen ([flushListening]) backs the song in the interest pool. */
    internal suspend fun saveSnapshot(
        flushListening: Boolean,
        previousSave: Job?,
        sample: RecommendationEvent?,
        t: Track,
        pb: PlaybackState,
        pos: Long,
    ) {
        previousSave?.join()
        savePlaybackPosition(pb.copy(current = t, positionMs = pos), this)
        if (flushListening && sample != null) runCatching { app.musicInterestPool.support(t, sample.occurredAtMs) }
    }

    private fun setQueue(list: List<Track>) {
        _queueTracks.value = list
        _playback.update { it.copy(queue = list) }
    }

    private fun advance(step: Int, auto: Boolean) {
        val q = _queueTracks.value
        val i = q.indexOfFirst { it.id == _playback.value.current?.id }
        queueStep(_playMode.value, i, q.size, step, auto)?.let { startTrack(q[it]) }
    }

    /** Plays [track]: from its downloaded file when there is one (so it plays offline), else from a resolved play URL. */
    private fun startTrack(track: Track) {
        leaveCurrent()
        playJob?.cancel()
        _playback.update { it.copy(current = track, isPlaying = false, positionMs = 0L, durationMs = track.durationMs, isLoading = true) }
        ensureService()
        playJob = viewModelScope.launch {
            val file = app.trackCache.get(track.id)?.filePath?.takeIf { it.isNotBlank() && File(it).exists() }
            val resolved = if (file != null) track else try {
                app.biliApi.resolvePlayUrl(track, app.currentQualityQn, playerSettings.value.videoMode || app.videoModeEnabled)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _playback.update { it.copy(isLoading = false) }
                _toast.value = "播放失败：${e.message}"
                return@launch
            }
            engine.play(resolved, file?.let { Uri.fromFile(File(it)).toString() } ?: resolved.streamUrl)
            _playback.update { if (it.current?.id == track.id) it.copy(current = resolved) else it }
            sessionRecent.removeAll { it.id == track.id }
            sessionRecent += track
            runCatching { app.recent.add(track) }
        }
    }

    /** Ends the current track's listen: pauses it and saves its position with a listening sample when it counts. */
    private fun leaveCurrent() {
        val pb = _playback.value
        val t = pb.current ?: return
        engine.player.pause()
        val listened = trackListenMs
        trackListenMs = 0L
        val sample = RecommendationEvent(
            t.id, t.bvid, RecommendationEventType.LISTEN_SAMPLE, System.currentTimeMillis(), _recommend.value.sourceId.orEmpty(),
            t.tags.toSet(), t.ownerMid.ifBlank { t.artist }.ifBlank { null }, listenedMs = listened, durationMs = pb.durationMs,
        ).takeIf { listened > 0L && listened >= minOf(30_000L, pb.durationMs / 2) }
        saveCurrentPosition(true, sample)
    }

    private fun stopPlayback() {
        leaveCurrent()
        playJob?.cancel()
        engine.stop()
        _playback.update { it.copy(current = null, isPlaying = false, positionMs = 0L, durationMs = 0L, isLoading = false) }
    }

    private fun saveCurrentPosition(flush: Boolean, sample: RecommendationEvent?) {
        val pb = _playback.value
        val t = pb.current ?: return
        val pos = engine.player.currentPosition
        val previous = lastSave
        lastSave = viewModelScope.launch { persistCurrentPosition(flush, previous, sample, t, pb, pos) }
    }

    /** While playing: position and duration, listening time, the long-play hint, and a position save every 10 s. */
    private suspend fun tick() {
        var n = 0
        while (true) {
            delay(TICK_MS)
            _playback.update { it.copy(positionMs = engine.player.currentPosition, durationMs = durationOr(it.durationMs)) }
            trackListenMs += TICK_MS
            stretchMs += TICK_MS
            if (stretchMs >= LONG_PLAY_MS && _longPlayHint.value == null) {
                _longPlayHint.value = "已连续播放 ${stretchMs / 60_000} 分钟，休息一下耳朵吧"
            }
            if (++n % 20 == 0) saveCurrentPosition(false, null)
        }
    }

    private fun durationOr(fallback: Long): Long = engine.player.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: fallback

    private fun sizeLabel(b: Long): String = when {
        b < 1024L -> "${b}B"
        b < 1L shl 20 -> "${b / 1024}KB"
        b < 1L shl 30 -> "%.1fMB".format(b / 1048576.0)
        else -> "%.2fGB".format(b / 1073741824.0)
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

    // endregion

    companion object {
        private const val TICK_MS = 500L
        private const val LONG_PLAY_MS = 90 * 60_000L

        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            initializer { AppViewModel(MelsanixApp.instance) }
        }
    }
}
