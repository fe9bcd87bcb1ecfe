/*
 * Holds every screen's state as StateFlows and turns screen actions into store, network and player
 * calls, running its work in viewModelScope. Playback follows one path: playTrack sets the queue,
 * startTrack closes the outgoing listen, resolves a downloaded file or a play URL and hands it to
 * the engine, and the player's STATE_ENDED, or the gapless listener's automatic transition, moves
 * along the queue. While a track plays, tick updates position and listening time; finished listens
 * and other actions become recommendation events that feed buildSmartFeed, which recalls, scores
 * and re-ranks the For You feed. Many loaders cancel their previous job or compare a sequence
 * number so a late result never overwrites a newer one.
 */
package com.melsanix.mobile.ui

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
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
import com.melsanix.mobile.data.AudioQuality
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.ExternalPlaylistImporter
import com.melsanix.mobile.data.listArchiveParts
import com.melsanix.mobile.data.seasonTracksOf
import com.melsanix.mobile.data.purgeInvalidFromFav
import com.melsanix.mobile.domain.RecommendationEventType
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.data.ReplayGainMode
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.domain.AuthSession
import com.melsanix.mobile.data.TrackCacheStore
import com.melsanix.mobile.domain.RecommendationEvent
import com.melsanix.mobile.playback.PlaybackService
import com.melsanix.mobile.ui.components.SLEEP_PRESETS
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import com.melsanix.mobile.data.SoundFx
import com.melsanix.mobile.data.NetworkIntensity
import com.melsanix.mobile.data.isFollowingUp
import com.melsanix.mobile.data.resolveOwnerFace
import com.melsanix.mobile.data.resolveOwnerMid
import com.melsanix.mobile.data.setFollowUpResult
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.data.MusicTaste
import com.melsanix.mobile.data.searchPage
import com.melsanix.mobile.domain.ContentProfileParser
import com.melsanix.mobile.domain.FeedContext
import com.melsanix.mobile.domain.MusicDiscovery
import com.melsanix.mobile.domain.RecommendationFusion
import com.melsanix.mobile.domain.RecommendationReRanker
import com.melsanix.mobile.domain.ScoredTrack
import com.melsanix.mobile.domain.TasteMode
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import com.melsanix.mobile.ui.components.PlaySourceItem
import com.melsanix.mobile.data.searchSuggestTerms
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.melsanix.mobile.data.listCommentReplies
import com.melsanix.mobile.data.listComments
import com.melsanix.mobile.data.postComment
import com.melsanix.mobile.data.seasonArchivesPage

/** The app's one view model: the state of every screen and the actions the screens call. */
class AppViewModel(internal val app: MelsanixApp) : ViewModel() {

    /** A snackbar with an optional action; the root handles the action id "undo_not_interested". */
    data class ActionToast(
        val message: String,
        val actionLabel: String? = null,
        val holdMs: Long? = null,
        val actionId: String? = null,
    )

    /**
     * Each state is an internal mutable flow, writable from anywhere in the module, exposed to the
     * screens read-only as a StateFlow.
     */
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
    /**
     * Mirrors the engine for the UI: startTrack sets current before the engine has it (isLoading),
     * then swaps in the resolved copy.
     */
    internal val _playback = MutableStateFlow(PlaybackState())
    val playback: StateFlow<PlaybackState> = _playback.asStateFlow()
    internal val _playlistDetail = MutableStateFlow(PlaylistDetailUiState())
    val playlistDetail: StateFlow<PlaylistDetailUiState> = _playlistDetail.asStateFlow()
    /**
     * Kept equal to _playback.queue by setQueue; every change also re-plans the gapless next item
     * through the combine in the gapless init.
     */
    internal val _queueTracks = MutableStateFlow<List<Track>>(emptyList())
    val queueTracks: StateFlow<List<Track>> = _queueTracks.asStateFlow()
    internal val _queueSearch = MutableStateFlow(QueueSearchUiState())
    val queueSearch: StateFlow<QueueSearchUiState> = _queueSearch.asStateFlow()
    /**
     * Read by advance and prepareNext through queueStep; cyclePlayMode steps through
     * PlayModeLabel's entries in order.
     */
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
    /**
     * One message at a time: a newer toast replaces one not yet shown, and the root clears it with
     * clearToast.
     */
    internal val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()
    internal val _actionToast = MutableStateFlow<ActionToast?>(null)
    val actionToast: StateFlow<ActionToast?> = _actionToast.asStateFlow()
    internal val _notInterestedTracks = MutableStateFlow<List<Track>>(emptyList())
    val notInterestedTracks: StateFlow<List<Track>> = _notInterestedTracks.asStateFlow()
    internal val _longPlayHint = MutableStateFlow<String?>(null)
    val longPlayHint: StateFlow<String?> = _longPlayHint.asStateFlow()
    /**
     * Shared eagerly so .value already holds the stored settings when advance, startTrack or a
     * download read it synchronously; it is PlayerSettings() until the store first emits.
     */
    val playerSettings: StateFlow<PlayerSettings> =
        app.playerPrefs.flow.stateIn(viewModelScope, SharingStarted.Eagerly, PlayerSettings())
    /**
     * Time left on the sleep timer, 0 when none runs; startSleepTimer updates it at most once a
     * second.
     */
    internal val _sleepRemainingMs = MutableStateFlow(0L)
    val sleepRemainingMs: StateFlow<Long> = _sleepRemainingMs.asStateFlow()
    /**
     * The chosen minutes, 0 when off; _sleepCustomMinutes keeps the last value that is not one of
     * SLEEP_PRESETS.
     */
    internal val _sleepSelectedMinutes = MutableStateFlow(0)
    val sleepSelectedMinutes: StateFlow<Int> = _sleepSelectedMinutes.asStateFlow()
    internal val _sleepCustomMinutes = MutableStateFlow(0)
    val sleepCustomMinutes: StateFlow<Int> = _sleepCustomMinutes.asStateFlow()
    internal val _cacheManager = MutableStateFlow(CacheManagerUiState())
    val cacheManager: StateFlow<CacheManagerUiState> = _cacheManager.asStateFlow()

    /**
     * A failure is swallowed here; loadSearchPage and buildSmartFeed ask for the cookies again
     * before their own requests.
     */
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
        // Nothing passed and nothing marked leaves everything as it is.
        val target = track ?: _notInterestedTracks.value.firstOrNull() ?: return
        // Dropping the session's NOT_INTERESTED events at once means the next feed build no longer
        // counts them among the negative signals.
        sessionEvents.removeAll { it.trackId == target.id && it.type == RecommendationEventType.NOT_INTERESTED }
        viewModelScope.launch {
            // The store removal finishes before the list reloads, so the reloaded list no longer
            // has the track.
            app.notInterested.remove(target.id)
            _notInterestedTracks.value = app.notInterested.tracks()
            _recommend.update { it.copy(notInterestedIds = it.notInterestedIds - target.id) }
        }
    }

    // region Playback, queue and cache

    private val engine get() = app.playerEngine
    internal val recentStore get() = app.recent

    /** This run's plays, oldest first. */
    internal val sessionRecent = mutableListOf<Track>()
    /**
     * The coroutine resolving and loading the current track; startTrack, stopPlayback and the end
     * of the sleep timer cancel it, so a late resolve never plays an older choice.
     */
    private var playJob: Job? = null
    /**
     * Lives only while the player plays: onIsPlayingChanged starts and cancels it.
     */
    private var tickJob: Job? = null
    private var sleepJob: Job? = null
    /**
     * The latest position save; each save joins the one before, so saves land in call order and an
     * older position never overwrites a newer one.
     */
    private var lastSave: Job? = null
    /**
     * Listening time of the current track, advanced by tick in 500 ms steps while playing and
     * reset whenever takeListenSample reads it.
     */
    private var trackListenMs = 0L
    /**
     * Unbroken listening for the long-play hint; only a pause through togglePlay and
     * dismissLongPlayHint set it back to 0.
     */
    private var stretchMs = 0L
    /**
     * Kept in one field so onCleared can check by identity that the engine's onSkip still holds
     * this instance's lambda before clearing it.
     */
    private val skip: (Int) -> Unit = { if (it > 0) next() else previous() }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Every play-state change cancels the running tick; playing starts a new one, stopping
            // saves the position without ending the listen.
            _playback.update { it.copy(isPlaying = isPlaying) }
            tickJob?.cancel()
            if (isPlaying) tickJob = viewModelScope.launch { tick() } else saveCurrentPosition(false, null)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Buffering drives isLoading, and the duration is refreshed as soon as the player
            // knows it.
            _playback.update { it.copy(isLoading = playbackState == Player.STATE_BUFFERING, durationMs = durationOr(it.durationMs)) }
            // The end of the player's last item advances the queue as an automatic step; when a
            // gapless item is queued the player moves into it instead of ending, and
            // gaplessListener takes that move.
            if (playbackState == Player.STATE_ENDED) advance(1, auto = true)
        }

        override fun onPlayerError(error: PlaybackException) {
            // A playback error stops the spinner and shows the error code's name; it does not skip
            // on.
            _playback.update { it.copy(isLoading = false, isPlaying = false) }
            _toast.value = "播放失败：${error.errorCodeName}"
        }
    }

    init {
        // Engine state changes reach this view model for as long as it lives; onCleared removes
        // the listener.
        engine.player.addListener(playerListener)
        engine.onSkip = skip
        viewModelScope.launch {
            // Every settings emission pushes the quality code and the volume boost;
            // currentQualityQn lives on app, where the resolvePlayUrl calls read it.
            playerSettings.collect {
                app.currentQualityQn = it.quality.qn
                engine.setVolumeBoost(it.volumeBoostDb)
            }
        }
    }

    override fun onCleared() {
        engine.player.removeListener(playerListener)
        engine.player.removeListener(gaplessListener)
        // Clears the hook only when it still holds this instance's lambda, so another instance's
        // hook is left alone.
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
        // The played track must be in the queue; when it is not, it goes first. Example: queue [A,
        // B] with track C becomes [C, A, B].
        setQueue(if (queue.any { it.id == track.id }) queue else listOf(track) + queue)
        // The source id is stamped on every recommendation event recorded while this queue plays.
        _recommend.update { it.copy(sourceLabel = sourceLabel, sourceId = sourceId) }
        startTrack(track)
    }

    /** A search result plays at once and joins the queue right after the current track. */
    fun playSearchTrack(track: Track) {
        // Any earlier copy of the track is removed, then it goes right after the current one; with
        // nothing current indexOfFirst gives -1, so it lands at index 0. Example: [A, B, C]
        // playing B with track X gives [A, B, X, C].
        val q = _queueTracks.value.filterNot { it.id == track.id }.toMutableList()
        q.add(q.indexOfFirst { it.id == _playback.value.current?.id } + 1, track)
        playTrack(track, q, false, false, "搜索", "search")
    }

    fun togglePlay() {
        val p = engine.player
        val current = _playback.value.current ?: return
        when {
            // playWhenReady rather than isPlaying, so a tap while buffering pauses too; a pause
            // also ends the long-play stretch.
            p.playWhenReady -> {
                p.pause()
                stretchMs = 0L
            }
            // Restarts loading when the player is idle or holds another track than the one shown,
            // as after a failed resolve or a stop.
            p.playbackState == Player.STATE_IDLE || engine.current?.id != current.id -> startTrack(current)
            else -> p.play()
        }
    }

    fun next() = advance(1, auto = false)

    fun previous() = advance(-1, auto = false)

    fun seek(positionMs: Long) {
        val d = durationOr(0L)
        // Clamped to [0, duration] once the duration is known, before that only below 0; the state
        // updates at once instead of waiting for the next tick.
        val to = if (d > 0) positionMs.coerceIn(0L, d) else positionMs.coerceAtLeast(0L)
        engine.player.seekTo(to)
        _playback.update { it.copy(positionMs = to) }
    }

    /** Moves the position by [deltaSec] seconds (negative: back). */
    fun seekRelative(deltaSec: Float) = seek(engine.player.currentPosition + (deltaSec * 1000).toLong())

    /**
     * Clamped to 0.25× to 4×.
     */
    fun setPlaybackSpeed(speed: Float) = engine.player.setPlaybackSpeed(speed.coerceIn(0.25f, 4f))

    fun currentPlaybackSpeed(): Float = engine.player.playbackParameters.speed

    fun cyclePlayMode() {
        // Wraps from the last mode back to the first.
        _playMode.value = PlayModeLabel.entries[(_playMode.value.ordinal + 1) % PlayModeLabel.entries.size]
    }

    /** Pauses playback after [minutes]; 0 cancels. A value outside the presets is kept as the custom one. */
    fun startSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        // Any earlier timer is cancelled first; negative minutes count as 0, which means off.
        _sleepSelectedMinutes.value = minutes.coerceAtLeast(0)
        _sleepRemainingMs.value = 0L
        if (minutes <= 0) return
        if (minutes !in SLEEP_PRESETS) _sleepCustomMinutes.value = minutes
        // Measured on elapsedRealtime, which wall-clock changes do not move. Example: 30 minutes
        // puts the end 1,800,000 ms ahead.
        val end = SystemClock.elapsedRealtime() + minutes * 60_000L
        sleepJob = viewModelScope.launch {
            while (true) {
                val left = end - SystemClock.elapsedRealtime()
                if (left <= 0L) break
                _sleepRemainingMs.value = left
                // Wakes at most a second apart, and exactly at the end once less than a second is
                // left.
                delay(minOf(1000L, left))
            }
            _sleepRemainingMs.value = 0L
            _sleepSelectedMinutes.value = 0
            // A track still loading would start on its own: that load stops too.
            playJob?.cancel()
            // Pauses rather than stops, so the track and the queue stay for a later resume.
            engine.player.pause()
            _playback.update { it.copy(isLoading = false) }
            _toast.value = "定时结束，已暂停播放"
        }
    }

    /** The quality of the next play URL; the current track keeps its stream. */
    fun setAudioQuality(quality: AudioQuality) {
        // Set on app at once so the next resolve uses it before the saved setting comes back
        // through playerSettings.
        app.currentQualityQn = quality.qn
        viewModelScope.launch { app.playerPrefs.setQuality(quality) }
        _toast.value = "音质：${quality.label}，下一首生效"
    }

    fun moveQueueItem(from: Int, to: Int) {
        val q = _queueTracks.value.toMutableList()
        // Both indices must be valid in the current queue. Example: [A, B, C, D] moving 0 to 2:
        // removing A gives [B, C, D], inserting at 2 gives [B, C, A, D].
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
        // Removing the current track plays the one that took its index, wrapping to the first.
        // Example: [A, B, C] playing C (index 2) leaves [A, B], and 2 % 2 = 0 plays A.
        if (rest.isEmpty()) stopPlayback() else startTrack(rest[i % rest.size])
    }

    fun queuePlayNext(track: Track) {
        // With nothing playing the track plays alone; the current track itself is never moved.
        val current = _playback.value.current ?: return playTrack(track, listOf(track), false)
        if (track.id == current.id) return
        val q = _queueTracks.value.filterNot { it.id == track.id }.toMutableList()
        q.add(q.indexOfFirst { it.id == current.id } + 1, track)
        setQueue(q)
        _toast.value = "下一首播放：${track.title}"
    }

    fun enqueue(track: Track) {
        if (_playback.value.current == null) return playTrack(track, listOf(track), false)
        // Added only when absent, but the toast shows either way.
        if (_queueTracks.value.none { it.id == track.id }) setQueue(_queueTracks.value + track)
        _toast.value = "已加入播放队列"
    }

    /** The current track first, the rest in a new random order. */
    fun shuffleQueue() {
        val id = _playback.value.current?.id
        val q = _queueTracks.value
        // Example: [A, B, C, D] playing C gives C followed by A, B and D in random order.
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
                // Resolved at the download quality and without video (the third argument that
                // startTrack fills from the video mode).
                val t = app.biliApi.resolvePlayUrl(track, playerSettings.value.downloadQuality.qn, false)
                val file = withContext(Dispatchers.IO) {
                    // The file name is the track id with every character other than letters,
                    // digits, _ and - turned into _; a later download of the same id writes over
                    // it.
                    val f = File(File(app.filesDir, "offline").apply { mkdirs() }, t.id.replace(Regex("[^A-Za-z0-9_-]"), "_"))
                    val conn = app.biliApi.open(t.streamUrl, app.biliApi.mergedCookie(), "https://www.bilibili.com")
                    // The connection is closed in finally even when copying fails.
                    try { conn.inputStream.use { input -> f.outputStream().use { input.copyTo(it) } } } finally { conn.disconnect() }
                    f
                }
                // The play URL's loudness figure is kept with the download, so it plays levelled offline too.
                app.trackCache.put(TrackCacheStore.CachedTrack(track.copy(levelGainDb = t.levelGainDb), System.currentTimeMillis(), file.path, file.length()))
                "已缓存：${track.title}"
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops; any other failure becomes the
                // toast text.
                throw e
            } catch (e: Exception) {
                "缓存失败：${e.message}"
            }
            // Runs after success or failure alike, so the cache screen shows what is on disk.
            refreshCacheManager()
        }
    }

    fun refreshCacheManager() {
        viewModelScope.launch {
            _cacheManager.update { it.copy(loading = true) }
            // Downloads sorted with CachedAtDescending; the stream cache size is read on IO, and
            // the Me label sums downloads and stream cache.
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
    fun clearAllCaches() = clearing("已清除全部缓存") {
        app.trackCache.clear()
        withContext(Dispatchers.IO) { engine.clearStreamCache() }
    }

    /**
     * Failures inside work are caught, so the message and the refresh follow in every case.
     */
    private fun clearing(done: String, work: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { work() }
            _toast.value = done
            refreshCacheManager()
        }
    }

    internal fun ensureService() {
        // Any exception from startService is dropped.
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
        // Waits for the previous save so this one is written after it.
        previousSave?.join()
        savePlaybackPosition(pb.copy(current = t, positionMs = pos), this)
        // Only a finished listen with a counted sample backs the song, stamped with the sample's
        // time.
        if (flushListening && sample != null) runCatching { app.musicInterestPool.support(t, sample.occurredAtMs) }
    }

    private fun setQueue(list: List<Track>) {
        // The two copies of the queue change together here; applyReplaceTrack updates both itself.
        _queueTracks.value = list
        _playback.update { it.copy(queue = list) }
    }

    private fun advance(step: Int, auto: Boolean) {
        // 自动连播 off: the track that ended stays, paused at its start (single-track repeat still repeats it).
        if (auto && !playerSettings.value.autoplay && _playMode.value != PlayModeLabel.SINGLE) return stayAtEnd()
        val q = _queueTracks.value
        val i = q.indexOfFirst { it.id == _playback.value.current?.id }
        // queueStep picks the index from mode, position, size and step; when it returns null
        // nothing new starts.
        queueStep(_playMode.value, i, q.size, step, auto)?.let { startTrack(q[it]) }
    }

    /** Plays [track]: from its downloaded file when there is one (so it plays offline), else from a resolved play URL. */
    private fun startTrack(track: Track) {
        // The outgoing track's listen is closed and saved before the state switches to the new
        // track.
        leaveCurrent()
        // Read before the update below: the same id again counts as a REPLAY, anything else as a
        // PLAY_START.
        recordEvent(track, if (_playback.value.current?.id == track.id) RecommendationEventType.REPLAY else RecommendationEventType.PLAY_START)
        // An earlier load still resolving is cancelled so it cannot call engine.play after this
        // one.
        playJob?.cancel()
        // The new track shows at once with its listed duration and a spinner while its URL
        // resolves.
        _playback.update { it.copy(current = track, isPlaying = false, positionMs = 0L, durationMs = track.durationMs, isLoading = true) }
        // Starts the playback service so the session and its notification exist.
        ensureService()
        playJob = viewModelScope.launch {
            // A download whose file still exists wins over the network: its URI plays and its
            // stored loudness figure is used.
            val cached = downloaded(track)
            val resolved = cached?.first ?: try {
                // Video is requested when either the saved setting or the app-wide flag asks for
                // it.
                app.biliApi.resolvePlayUrl(track, app.currentQualityQn, playerSettings.value.videoMode || app.videoModeEnabled)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the unresolved track stays shown; togglePlay later sees the engine
                // holding another track and tries again.
                _playback.update { it.copy(isLoading = false) }
                _toast.value = "播放失败：${e.message}"
                return@launch
            }
            engine.play(resolved, cached?.second ?: resolved.streamUrl)
            // The resolved copy, with its URLs and gain, replaces the shown track only if nothing
            // else was picked meanwhile.
            _playback.update { if (it.current?.id == track.id) it.copy(current = resolved) else it }
            // Called after engine.play, since prepareNext only acts once the engine's track
            // matches the shown one.
            prepareNext()
            addRecent(track)
        }
    }

    /** Ends the current track's listen: pauses it and saves its position with a listening sample when it counts. */
    private fun leaveCurrent() {
        val pb = _playback.value
        val t = pb.current ?: return
        // Paused first so the saved position is where the listen ended.
        engine.player.pause()
        saveCurrentPosition(true, takeListenSample(t, pb))
    }

    /** The listen of [t] that ends now as a listening sample, recorded for the feed, when it was long enough to count. */
    private fun takeListenSample(t: Track, pb: PlaybackState): RecommendationEvent? {
        // The counter is reset here whether or not the listen counts. The bar is the smaller of 30
        // s and half the duration. Example: a 180 s track needs 30 s, a 40 s track 20 s; with
        // duration 0 any listen above 0 counts.
        val listened = trackListenMs
        trackListenMs = 0L
        return RecommendationEvent(
            t.id, t.bvid, RecommendationEventType.LISTEN_SAMPLE, System.currentTimeMillis(), _recommend.value.sourceId.orEmpty(),
            t.tags.toSet(), t.ownerMid.ifBlank { t.artist }.ifBlank { null }, listenedMs = listened, durationMs = pb.durationMs,
        ).takeIf { listened > 0L && listened >= minOf(30_000L, pb.durationMs / 2) }
            ?.also { recordEvent(t, RecommendationEventType.LISTEN_SAMPLE, it.listenedMs, it.durationMs) }
    }

    private fun stopPlayback() {
        leaveCurrent()
        playJob?.cancel()
        // The load is cancelled before the engine stops, so a resolve cannot start a track
        // afterwards.
        engine.stop()
        _playback.update { it.copy(current = null, isPlaying = false, positionMs = 0L, durationMs = 0L, isLoading = false) }
    }

    private fun saveCurrentPosition(flush: Boolean, sample: RecommendationEvent?) {
        val pb = _playback.value
        // State and position are read now; the write happens later in the chained coroutine.
        val t = pb.current ?: return
        val pos = engine.player.currentPosition
        val previous = lastSave
        lastSave = viewModelScope.launch { persistCurrentPosition(flush, previous, sample, t, pb, pos) }
    }

    /** While playing: position and duration, listening time, the long-play hint, and a position save every 10 s. */
    private suspend fun tick() {
        // n counts ticks; at 500 ms a tick, every 20th tick is a save every 10 s.
        var n = 0
        while (true) {
            delay(TICK_MS)
            _playback.update { it.copy(positionMs = engine.player.currentPosition, durationMs = durationOr(it.durationMs)) }
            // Counted in wall time per tick, whatever the playback speed.
            trackListenMs += TICK_MS
            stretchMs += TICK_MS
            // Shows once after 90 minutes and stays until dismissed; the text gives whole minutes
            // of stretchMs.
            if (stretchMs >= LONG_PLAY_MS && _longPlayHint.value == null) {
                _longPlayHint.value = "已连续播放 ${stretchMs / 60_000} 分钟，休息一下耳朵吧"
            }
            if (++n % 20 == 0) saveCurrentPosition(false, null)
        }
    }

    /**
     * The player reports C.TIME_UNSET or 0 until it knows the duration; the fallback covers that
     * time.
     */
    private fun durationOr(fallback: Long): Long = engine.player.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: fallback

    /**
     * The ended track stays current, paused at position 0.
     */
    private fun stayAtEnd() {
        engine.player.pause()
        engine.player.seekTo(0L)
        _playback.update { it.copy(positionMs = 0L) }
    }

    // 无缝播放 (gapless): the next track of the queue is resolved while the current one plays and waits in the player.
    private var nextJob: Job? = null

    private val gaplessListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Acts only on automatic transitions, and only once engine.current already names the
            // new item, which the engine sets when it takes its queued item.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && engine.current?.id == mediaItem?.mediaId) movedToNext()
        }
    }

    init {
        engine.player.addListener(gaplessListener)
        viewModelScope.launch {
            // Only the combination of gapless and autoplay matters, so other setting changes do
            // not re-plan.
            val on = playerSettings.map { it.gaplessEnabled && it.autoplay }.distinctUntilChanged()
            // Any change of queue, mode or that switch re-plans the queued next item; combine also
            // fires once at start.
            combine(_queueTracks, _playMode, on) { _, _, _ -> }.collect { prepareNext() }
        }
    }

    /** Hands the track that follows the current one (as the ended track's advance would pick it) to the engine as its next item, or takes it out. */
    private fun prepareNext() {
        // Nothing happens while the engine holds another track than the shown one, as while
        // startTrack still resolves.
        val cur = engine.current?.takeIf { it.id == _playback.value.current?.id } ?: return
        val s = playerSettings.value
        val q = _queueTracks.value
        val i = q.indexOfFirst { it.id == cur.id }
        // The step an automatic advance would take; a step that stays on the same index is not
        // queued and is left to STATE_ENDED's advance, and gapless needs autoplay on too.
        val n = queueStep(_playMode.value, i, q.size, 1, auto = true)?.takeIf { it != i && s.gaplessEnabled && s.autoplay }?.let(q::get)
        // The right track already waits in the player, so nothing is redone.
        if (n != null && n.id == engine.next?.id) return
        nextJob?.cancel()
        // Otherwise any pending resolve and the old queued item are dropped before planning a new
        // one.
        engine.dropNext()
        if (n == null) return
        nextJob = viewModelScope.launch {
            val cached = downloaded(n)
            // A resolve failure leaves nothing queued, so the track's end falls back to advance.
            val resolved = cached?.first ?: runCatching {
                app.biliApi.resolvePlayUrl(n, app.currentQualityQn, playerSettings.value.videoMode || app.videoModeEnabled)
            }.getOrNull() ?: return@launch
            // Queued only if the same track is still loaded once the resolve returns.
            if (engine.current?.id == cur.id) engine.queueNext(resolved, cached?.second ?: resolved.streamUrl)
        }
    }

    /** The player went on to the queued track: the one that ended counts as a finished listen, the new one is current. */
    private fun movedToNext() {
        val pb = _playback.value
        // engine.current is already the queued track here; the shown current is the one that
        // ended.
        val t = engine.current ?: return
        pb.current?.let { ended ->
            val sample = takeListenSample(ended, pb)
            val previous = lastSave
            // The ended track is saved at its full duration with its listen sample, as a finished
            // listen.
            lastSave = viewModelScope.launch { persistCurrentPosition(true, previous, sample, ended, pb, pb.durationMs) }
        }
        recordEvent(t, RecommendationEventType.PLAY_START)
        // The duration comes from the player when it knows it, else from the track's metadata.
        _playback.update { it.copy(current = t, positionMs = 0L, durationMs = durationOr(t.durationMs), isLoading = false) }
        viewModelScope.launch { addRecent(t) }
        prepareNext()
    }

    /** A track that started goes to the recent plays; Home's list follows. */
    private suspend fun addRecent(t: Track) {
        // A replay moves the track to the end instead of listing it twice.
        sessionRecent.removeAll { it.id == t.id }
        sessionRecent += t
        runCatching {
            app.recent.add(t)
            // Store failures are swallowed; Home shows the stored plays newest first.
            _home.update { it.copy(recent = app.recent.tracks().reversed()) }
        }
    }

    /** [track] with its download's loudness figure and the downloaded file's URI, when the file is still there. */
    private suspend fun downloaded(track: Track): Pair<Track, String>? =
        app.trackCache.get(track.id)?.takeIf { it.filePath.isNotBlank() && File(it.filePath).exists() }
            ?.let { track.copy(levelGainDb = it.track.levelGainDb) to Uri.fromFile(File(it.filePath)).toString() }

    /**
     * Whole KB below 1 MiB, one decimal in MB, two in GB. Example: 1,536 B gives 1KB; 5,242,880 B
     * gives 5.0MB.
     */
    private fun sizeLabel(b: Long): String = when {
        b < 1024L -> "${b}B"
        b < 1L shl 20 -> "${b / 1024}KB"
        b < 1L shl 30 -> "%.1fMB".format(b / 1048576.0)
        else -> "%.2fGB".format(b / 1073741824.0)
    }

    // endregion

    // region Home, search, recommend feed and queue search

    // Home, search, not interested

    private var suggestJob: Job? = null
    /**
     * Shared by a new search, load-more and the pasted link, so each cancels the search before it.
     */
    private var searchJob: Job? = null

    init {
        viewModelScope.launch { _notInterestedTracks.value = app.notInterested.tracks() }
    }

    /** Reloads Home from the stores: local playlists (liked first), Bili favourite folders when logged in, recent plays (newest first). */
    fun refreshHome() {
        viewModelScope.launch {
            val loggedIn = app.biliApi.isLoggedInCookie()
            val liked = app.liked.toPlaylist()
            val local = app.localPlaylists.list().map { it.toPlaylist() }
            // The greeting goes by local hour: 5–10, 11–13 and 14–18 each have their own, and
            // every other hour gets the evening one.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            _home.update {
                it.copy(
                    recent = app.recent.tracks().reversed(),
                    localPlaylists = listOfNotNull(liked.takeIf { l -> l.trackCount > 0 }) + local,
                    biliLoggedIn = loggedIn,
                    greeting = when (hour) { in 5..10 -> "早上好"; in 11..13 -> "中午好"; in 14..18 -> "下午好"; else -> "晚上好" },
                    avatarUrl = _me.value.sessions.firstOrNull { s -> s.isLoggedIn }?.avatarUrl,
                )
            }
            // A failed folder request gives null and keeps the folders shown; logged out gives an
            // empty list and clears them.
            val favs = if (loggedIn) runCatching { app.biliApi.favFolders() }.getOrNull() else emptyList()
            if (favs != null) _home.update { it.copy(playlists = favs.map { f -> Playlist(f.id, f.title, null, f.count) }) }
        }
    }

    fun onSearchQueryChange(query: String) {
        _search.update { it.copy(query = query) }
        suggestJob?.cancel()
        if (query.isBlank()) {
            _search.update { it.copy(suggestions = emptyList()) }
            return
        }
        suggestJob = viewModelScope.launch {
            // Typing restarts this 250 ms wait, so suggestions are requested only once typing
            // pauses.
            delay(250)
            val terms = app.biliApi.searchSuggestTerms(query, 8)
            // Suggestions for a query the user has since changed are dropped.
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
        // A BV id or video link lists that video's parts instead of searching.
        if (BilibiliApi.parseBvid(query) != null) return submitPastedLink()
        searchJob?.cancel()
        // A new search starts from empty results on page 1.
        _search.update { it.copy(suggestions = emptyList(), results = emptyList(), isSearching = true, message = null, page = 0, hasMore = false, total = 0) }
        searchJob = viewModelScope.launch { loadSearchPage(query, 1) }
    }

    fun loadMoreSearch() {
        val s = _search.value
        // No request while one runs, without more pages or with a blank query.
        if (!s.hasMore || s.loadingMore || s.isSearching || s.query.isBlank()) return
        _search.update { it.copy(loadingMore = true) }
        searchJob = viewModelScope.launch { loadSearchPage(s.query.trim(), s.page + 1) }
    }

    /** One page of results: the music zone, or all videos through searchPage with its fallbacks. */
    private suspend fun loadSearchPage(query: String, page: Int) {
        // Read when the page loads, so a toggle in between applies to later pages.
        val musicOnly = _search.value.musicOnly
        val result = runCatching {
            app.biliApi.ensureGuestCookies()
            if (musicOnly) {
                // The music search gives only a list; a full page of 20 or more is taken as a sign
                // that more exist.
                app.biliApi.searchMusic(query, SEARCH_PAGE_SIZE, page).let { BilibiliApi.SearchPage(it, it.size >= SEARCH_PAGE_SIZE, page) }
            } else {
                app.biliApi.searchPage(query, page, SEARCH_PAGE_SIZE, "totalrank", true)
            }
        }
        // Page 1 replaces the results; later pages append and drop repeated ids. More pages need
        // the source's flag and a non-empty page; total is at least the merged count.
        _search.update { s ->
            result.fold(
                onSuccess = { p ->
                    val merged = if (page == 1) p.tracks else (s.results + p.tracks).distinctBy { it.id }
                    s.copy(
                        results = merged, page = page, hasMore = p.hasMore && p.tracks.isNotEmpty(),
                        total = maxOf(p.numResults, merged.size), isSearching = false, loadingMore = false,
                        message = when {
                            merged.isEmpty() -> "没有找到「$query」相关的结果"
                            // Shown when the service searched a corrected keyword instead of the
                            // query.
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
        // The current query runs again under the new filter.
        if (_search.value.query.isNotBlank()) submitSearch()
    }

    /** Searches all of Bilibili: the 只看音乐区 filter off (the caller opens the Search tab). */
    fun openAggregateSearch() {
        if (_search.value.musicOnly) toggleSearchPlatform(false)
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
            // Any failure gives an empty list and the not-found message.
            val tracks = runCatching { app.biliApi.viewTracks(bvid, app.biliApi.mergedCookie()) }.getOrDefault(emptyList())
            _search.update {
                it.copy(results = tracks, isSearching = false, page = 1, hasMore = false, total = tracks.size, message = if (tracks.isEmpty()) "没有找到视频 $bvid" else null)
            }
        }
    }

    fun playSearchTrackFromImmersiveVideo(track: Track) {
        // Marks the search so clearSearchFromImmersiveVideo can reset it later.
        _search.update { it.copy(fromImmersiveVideo = true) }
        playSearchTrack(track)
    }

    fun beginReplaceTrack(track: Track, playlistId: String? = null) {
        _trackReplace.value = TrackReplaceUiState(true, track.title, track.id, playlistId)
        // The old title becomes the search query, so the results offer replacements.
        onSearchQueryChange(track.title)
    }

    /** Puts the picked track in place of the one being replaced, in its playlist or in the queue. */
    fun applyReplaceTrack(track: Track) {
        val r = _trackReplace.value
        // Without a pending replacement nothing happens; the pending state is cleared before the
        // work.
        val oldId = r.oldTrackId ?: return
        _trackReplace.value = TrackReplaceUiState()
        val pid = r.playlistId
        // The liked list and recent plays have their own replacement path.
        if (pid == "local-liked" || pid == "recent") return replaceInLikedOrRecent(pid, oldId, track)
        if (pid != null) {
            viewModelScope.launch {
                // Removed before adding, so the local playlist ends with the new track and without
                // the old one; the detail screen reloads if it shows this playlist.
                app.localPlaylists.removeTrack(pid, oldId)
                app.localPlaylists.addTrack(pid, track)
                refreshHome()
                _playlistDetail.value.playlist?.takeIf { it.id == pid }?.let { openPlaylist(it) }
                _toast.value = "已替换为「${track.title}」"
            }
            return
        }
        // Without a playlist the queue is edited in place, keeping positions; the playing track
        // itself is not reloaded.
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
        // A track already marked is unmarked instead.
        if (_notInterestedTracks.value.any { it.id == target.id }) return undoNotInterested(target)
        viewModelScope.launch {
            app.notInterested.add(target)
            // The event's negative weight also takes the song out of the interest pool (see
            // recordEvent).
            recordEvent(target, RecommendationEventType.NOT_INTERESTED)
            _notInterestedTracks.value = app.notInterested.tracks()
            _recommend.update { it.copy(notInterestedIds = it.notInterestedIds + target.id) }
            // The action id lets the root route the snackbar's undo to undoNotInterested.
            _actionToast.value = ActionToast("已减少推荐「${target.title}」", "撤销", actionId = "undo_not_interested")
        }
    }

    /** Drops a search that was run over the immersive video, so the search tab opens clean. */
    fun clearSearchFromImmersiveVideo() {
        if (_search.value.fromImmersiveVideo) _search.value = SearchUiState()
    }

    fun onEnterRecommend() {
        // The Recent segment reloads its list on each entry; For You only loads when empty.
        if (_recommend.value.segment == RecommendSegment.Recent) setRecommendSegment(RecommendSegment.Recent) else ensureRecommendLoaded()
        // Starts playing on entry only when the Me option is on and nothing plays.
        if (_me.value.autoPlayOnEnterRecommend && _playback.value.current == null) startRecommendIfReady()
    }


    // Recommend feed, queue

    internal val biliApi get() = app.biliApi
    internal val likedStore get() = app.liked
    internal val localPl get() = app.localPlaylists

    /**
     * In-memory events of this run, at most 500 with the oldest dropped; buildSmartFeed derives
     * repeat fatigue and artist penalties from them.
     */
    internal val sessionEvents = mutableListOf<RecommendationEvent>()
    /**
     * Every id put into a built feed this run; left out of later builds until a build with nothing
     * new clears it.
     */
    private val feedSeenIds = mutableSetOf<String>()
    /**
     * Increased by each smart feed build; it turns the exploration topic and the search page.
     */
    private var feedRound = 0
    private var feedJob: Job? = null
    private var queueSearchJob: Job? = null
    private val reRanker = RecommendationReRanker()

    init {
        // The liked ids and the taste settings are mirrored into the feed state as the stores
        // emit.
        viewModelScope.launch { app.liked.ids.collect { ids -> _recommend.update { it.copy(likedIds = ids) } } }
        viewModelScope.launch {
            app.musicTaste.flow.collect { t -> _recommend.update { it.copy(tasteMode = t.mode, tasteTopics = t.preferredTopics) } }
        }
    }

    fun ensureRecommendLoaded() {
        val s = _recommend.value
        // A stored error stops automatic reloads until refresh or retry.
        if (s.tracks.isEmpty() && !s.isLoading && s.error == null) refreshRecommend()
    }

    fun refreshRecommend() = rebuildFeed(append = false)

    fun loadMoreRecommend() {
        val s = _recommend.value
        // An append is skipped while any build runs.
        if (!s.isLoading && !s.loadingMore) rebuildFeed(append = true)
    }

    fun retryRecommend() = refreshRecommend()

    /** Builds a new feed and plays it from its first track. */
    fun refreshForYouRecommend() = rebuildFeed(append = false, play = true)

    /** With nothing playing, plays the loaded feed; else (no feed yet, or a track playing: Home's 刷新推荐) builds a new feed and plays it. */
    fun startRecommendIfReady() {
        val feed = _recommend.value.tracks
        // A new feed is built and played when none is loaded or something already plays; otherwise
        // the loaded feed plays from its first track.
        if (feed.isEmpty() || _playback.value.current != null) return refreshForYouRecommend()
        playTrack(feed.first(), feed, false, false, RecommendSegment.ForYou.label, "recommend")
    }

    /** A radio of the tracks related to the current one. */
    fun playRelatedRadio() {
        val seed = _playback.value.current ?: return
        viewModelScope.launch {
            // Related tracks already shown, marked not interested or playing are left out, without
            // forgetting the shown ones.
            val exclude = seenExcludeForRebuild(false)
            val related = runCatching { relatedTrackBatch(seed) }.getOrDefault(emptyList()).filterNot { it.id in exclude }
            if (related.isEmpty()) _toast.value = "没有找到相关歌曲" else playTrack(related.first(), related, false, false, "相似歌曲", "radio")
        }
    }

    fun setRecommendSegment(segment: RecommendSegment) {
        _recommend.update { it.copy(segment = segment, channelsOpen = false) }
        // The For You segment only loads when empty.
        if (segment == RecommendSegment.ForYou) return ensureRecommendLoaded()
        viewModelScope.launch {
            val stored = runCatching { app.recent.tracks() }.getOrDefault(emptyList())
            // Stored and session plays, newest first, each once. Example: stored [A, B] and
            // session [B, C] give [C, B, A].
            _recommend.update { it.copy(recent = (stored + sessionRecent).asReversed().distinctBy { t -> t.id }) }
        }
    }

    fun backToDiscover() = setRecommendSegment(RecommendSegment.ForYou)

    fun openRecommendChannels() = _recommend.update { it.copy(channelsOpen = true) }

    fun closeRecommendChannels() = _recommend.update { it.copy(channelsOpen = false) }

    /** Saves the taste mode and the preferred topics, then builds the feed afresh. */
    fun updateSettings(mode: TasteMode, topics: Set<String>) {
        val s = _recommend.value
        _recommend.update { it.copy(tasteMode = mode, tasteTopics = topics) }
        viewModelScope.launch {
            // Only the changed parts are written; the shown ids are forgotten so the new taste
            // draws on the whole recall.
            if (mode != s.tasteMode) app.musicTaste.setMode(mode)
            if (topics != s.tasteTopics) app.musicTaste.setTopics(topics)
            feedSeenIds.clear()
            refreshRecommend()
        }
    }

    fun updateTasteMode(mode: TasteMode) = updateSettings(mode, _recommend.value.tasteTopics)

    fun updateMusicTaste(topics: Set<String>) = updateSettings(_recommend.value.tasteMode, topics)

    /** Feedback on a track's style: above 0 asks for more of its topics, below 0 for less, 0 clears. */
    fun setMusicStyleFeedback(track: Track, value: Int) {
        viewModelScope.launch {
            app.musicStyleFeedback.set(track, value)
            _toast.value = when {
                value > 0 -> "会多推荐这类风格"
                value < 0 -> "会少推荐这类风格"
                else -> "已清除风格反馈"
            }
        }
    }

    fun likeTrack(track: Track) {
        viewModelScope.launch {
            val liked = app.liked.toggle(track)
            // Only a new like is a COLLECT_LOCAL signal; an unlike records nothing.
            if (liked) recordEvent(track, RecommendationEventType.COLLECT_LOCAL)
            _toast.value = if (liked) "已添加到我喜欢的音乐" else "已取消喜欢"
        }
    }

    /** Notes a listening signal for ranking; positive ones back the song in the interest pool, negative ones drop it. */
    internal fun recordEvent(track: Track, type: RecommendationEventType, listenedMs: Long = 0L, durationMs: Long = 0L) {
        // The song key groups versions of one song for the interest pool and the seeds.
        val songKey = MusicDiscovery.songKey(track)
        sessionEvents += RecommendationEvent(
            track.id, track.bvid, type, System.currentTimeMillis(), _recommend.value.sourceId.orEmpty(),
            ContentProfileParser.profileFromTrack(track).topicKeys, track.artist.trim().lowercase().ifBlank { null }, songKey,
            listenedMs = listenedMs, durationMs = durationMs,
        )
        // Keeps the list at 500 by dropping the oldest.
        if (sessionEvents.size > 500) sessionEvents.removeAt(0)
        viewModelScope.launch {
            runCatching {
                app.contentProfiles.put(track)
                // Weights from LISTEN_SAMPLE (0.4) up back the song: LISTEN_SAMPLE, REPLAY and
                // COLLECT_LOCAL do, PLAY_START (0.1) does not.
                if (type.weight >= RecommendationEventType.LISTEN_SAMPLE.weight) app.musicInterestPool.support(track)
                // Only NOT_INTERESTED (-1.0) is negative, and it takes the song out of the pool;
                // store failures are ignored.
                if (type.weight < 0) app.musicInterestPool.remove(songKey)
            }
        }
    }

    /** Ids a feed build leaves out: the feed tracks shown this session (forgotten when [reset]), not-interested ones, the current track. */
    internal suspend fun seenExcludeForRebuild(reset: Boolean): Set<String> {
        // With reset the shown ids are forgotten first; not-interested ids come from the store,
        // none when it fails.
        if (reset) feedSeenIds.clear()
        val blocked = runCatching { app.notInterested.ids() }.getOrDefault(emptySet())
        return feedSeenIds + blocked + listOfNotNull(_playback.value.current?.id)
    }

    private fun rebuildFeed(append: Boolean, play: Boolean = false) {
        // A newer build replaces one still running.
        feedJob?.cancel()
        _recommend.update { it.copy(isLoading = !append, loadingMore = append, error = null) }
        feedJob = viewModelScope.launch {
            val built = runCatching {
                var pack = loadRecommendFeedPack()
                // Everything recalled was shown already: forget the shown tracks and build once more.
                if (pack.first.isEmpty() && !append && feedSeenIds.isNotEmpty()) {
                    seenExcludeForRebuild(true)
                    pack = loadRecommendFeedPack()
                }
                if (play) {
                    val liked = likedStore.interactions()
                    // Likes from the last hour (60 × 60 × 1000 ms) count as fresh.
                    val fresh = liked.filter { it.likedAtMs >= System.currentTimeMillis() - 60 * 60 * 1000L }.mapTo(LinkedHashSet()) { it.track.id }
                    // The play-first feed replaces the recalled one unless it comes back empty.
                    pack = pack.copy(first = buildFeedToPlay(liked, this@AppViewModel, fresh).ifEmpty { pack.first })
                }
                pack
            }
            // runCatching also catches cancellation, so a build replaced by a newer one stops here
            // instead of writing its result.
            ensureActive()
            val picked = built.getOrNull()?.first.orEmpty()
            // Everything shown is remembered so later builds skip it.
            feedSeenIds += picked.map { it.id }
            // The pack's third value or the login cookie counts as signed in to Bilibili.
            val biliOk = built.getOrNull()?.third == true || app.biliApi.isLoggedInCookie()
            _recommend.update { s ->
                val tracks = if (append) (s.tracks + picked).distinctBy { it.id } else picked
                val error = built.exceptionOrNull()?.let { "推荐加载失败：${it.message}" } ?: "暂时没有推荐，换个口味或稍后重试"
                // An error shows only when the list ends up empty: the failure message if the
                // build threw, else the no-recommendations hint.
                s.copy(tracks = tracks, isLoading = false, loadingMore = false, biliLoggedIn = biliOk, error = if (tracks.isEmpty()) error else null)
            }
            // A load-more that found nothing new says so, unless it failed.
            if (append && picked.isEmpty() && built.isSuccess) _toast.value = "暂时没有更多推荐"
            // The built feed plays as the queue from its first track.
            if (play) picked.firstOrNull()?.let { playTrack(it, picked, false, false, RecommendSegment.ForYou.label, "recommend") }
        }
    }

    /**
     * Recalls candidates from the seeds' related videos and from searches for the ranked topics (the seeds' artists
     * when related recall is thin, a plain music search when nothing is known), scores them with the taste, style
     * feedback and listening events, and lets the re-ranker pick [limit] of them.
     */
    internal suspend fun buildSmartFeed(
        liked: List<Track>,
        recent: List<Track>,
        localSeeds: List<Track>,
        limit: Int,
        exclude: Set<String>,
        fresh: Set<String>,
    ): List<Track> = coroutineScope {
        // Bilibili's music search turns away requests without guest cookies.
        runCatching { biliApi.ensureGuestCookies() }
        // Each store read falls back to a default, so one failing store does not stop the build.
        val taste = runCatching { app.musicTaste.get() }.getOrDefault(MusicTaste())
        val styleScores = runCatching { app.musicStyleFeedback.topicScores() }.getOrDefault(emptyMap())
        // Pool seeds come in RecallSeedSupportComparator's order.
        val pool = runCatching { app.musicInterestPool.seeds() }.getOrDefault(emptyList()).sortedWith(RecallSeedSupportComparator())
        val now = System.currentTimeMillis()
        // Both read one copy of the session's events, taken now.
        val repeats = RecommendationFusion.repeatProfiles(sessionEvents.toList(), now)
        val artistPenalty = RecommendationFusion.artistNegatives(sessionEvents.toList(), now)
        // Fresh likes first, then the latest plays, other likes, the interest pool and local playlists; one per song.
        val seeds = (liked.filter { it.id in fresh } + recent.take(3) + liked + pool.map { it.track } + localSeeds)
            .distinctBy { MusicDiscovery.songKey(it).ifBlank { it.id } }.take(6)
        val likedIds = liked.mapTo(HashSet()) { it.id }
        // Song keys of pool entries and seeds, and the seeds' lower-cased artists below, mark
        // candidates as known interest.
        val knownSongs = pool.mapTo(HashSet()) { it.songKey } + seeds.map { MusicDiscovery.songKey(it) }
        val knownAuthors = seeds.mapTo(HashSet()) { it.artist.trim().lowercase() }
        // A stored content profile wins over one parsed from the track; the "unknown" topic is
        // dropped.
        suspend fun topicsOf(t: Track) = (app.contentProfiles.get(t.id) ?: ContentProfileParser.profileFromTrack(t)).topicKeys - "unknown"
        val weights = HashMap<String, Double>()
        // Preferred topics add 2.0, style feedback adds its score, and each seed carrying a topic
        // adds 0.5. Example: a preferred topic with style score 1 found on two seeds weighs 2.0 +
        // 1 + 0.5 + 0.5 = 4.0.
        taste.preferredTopics.forEach { weights.merge(it, 2.0, Double::plus) }
        styleScores.forEach { (k, v) -> weights.merge(k, v.toDouble(), Double::plus) }
        seeds.forEach { s -> topicsOf(s).forEach { weights.merge(it, 0.5, Double::plus) } }
        // Only topics with positive weight and a label in musicTopicLabels are ranked, highest
        // first by TopicWeightDescending.
        val ranked = weights.entries.sortedWith(TopicWeightDescending()).filter { it.value > 0 && it.key in musicTopicLabels }.map { it.key }
        // Cold start means no seeds and no ranked topic.
        val coldStart = seeds.isEmpty() && ranked.isEmpty()
        // Post-increment: the first build uses round 0.
        val round = feedRound++
        val related = recallMusicBatches(seeds) { relatedTrackBatch(it) }
        // An exploration topic (one not ranked, turning with each build) unless the taste keeps to the familiar.
        val unranked = musicTopicLabels.keys.filterNot { it in weights }
        // Topics with no weight at all; one weighted 0 or less still counts as weighted.
        // coerceAtLeast(1) keeps the modulo defined when all are weighted, and getOrNull then
        // gives null. Example: 7 unweighted topics in round 9 pick index 2.
        val exploreWord = unranked.getOrNull(round % unranked.size.coerceAtLeast(1))
            ?.takeIf { taste.mode != TasteMode.FAMILIAR && !coldStart }?.let { musicTopicLabels.getValue(it) }
        // The two strongest topics' labels become search words.
        val keywords = ranked.take(2).map { musicTopicLabels.getValue(it) }.toMutableList()
        // When related recall found fewer tracks than the limit, up to two seed artists are
        // searched too, skipping blank ones and "Bilibili".
        if (related.sumOf { it.second.size } < limit) keywords += seeds.map { it.artist.trim() }.filter { it.isNotBlank() && it != "Bilibili" }.distinct().take(2)
        // The plain music search runs only when there is no other word and no exploration word.
        if (keywords.isEmpty() && exploreWord == null) keywords += "音乐"
        val searched = recallMusicBatches(keywords + listOfNotNull(exploreWord)) { kw ->
            // A rotated page past the end of the results falls back to the first page.
            searchTrackBatch(kw, round).ifEmpty { if (round % 5 != 0) searchTrackBatch(kw, 0) else emptyList() }
        }
        val scored = mutableListOf<Pair<Track, ScoredTrack>>()
        // Adds one candidate with a base score from its recall rank, the seed it came from, and
        // whether the exploration word found it.
        suspend fun add(t: Track, base: Double, seed: Track?, fromExplore: Boolean) {
            val topics = topicsOf(t)
            val author = t.artist.trim().lowercase().ifBlank { null }
            // Known interest: cold start, a known song or artist, any related recall, or a
            // non-exploration search hit with a ranked topic.
            val known = coldStart || MusicDiscovery.songKey(t) in knownSongs || author in knownAuthors ||
                (seed != null) || (!fromExplore && topics.any { it in ranked })
            // Fatigue from this track's repeats, the artist's negative penalty, and 0.3 per point
            // of style score on each topic. Example: style scores 2 and -1 on the track's two
            // topics add 0.3 × (2 - 1) = 0.3.
            var score = base + RecommendationFusion.fatiguePenalty(repeats[t.id]) - (artistPenalty[author] ?: 0.0) +
                topics.sumOf { (styleScores[it] ?: 0) * 0.3 }
            // Related hits get the seed's love boost, the taste mode's source bias, and 0.3 more
            // when the seed is liked.
            if (seed != null) score += RecommendationFusion.loveBoost(repeats[seed.id]) + taste.mode.sourceQualityBias + (if (seed.id in likedIds) 0.3 else 0.0)
            // With preferred topics set, a match adds 0.4 and a miss costs 0.3 times the mode's
            // mismatch scale.
            if (taste.preferredTopics.isNotEmpty()) score += if (topics.any { it in taste.preferredTopics }) 0.4 else -0.3 * taste.mode.mismatchScale
            // explore is the opposite of known; familiar only for hits of a liked seed; every
            // candidate counts as adjacent interest.
            scored += t to ScoredTrack(
                t, score, inInterestPool = known, adjacentInterest = true, explore = !known, familiar = seed?.id in likedIds,
                seedSongKeys = setOfNotNull(seed?.let { MusicDiscovery.songKey(it) }?.ifBlank { null }), topicKeys = topics, authorKey = author,
            )
        }
        // Related hits start at 1.0 and lose 0.02 per rank: 1.0, 0.98, 0.96 and so on.
        related.forEach { (seed, tracks) -> tracks.forEachIndexed { i, t -> add(t, 1.0 - i * 0.02, seed, false) } }
        // Search hits start lower, at 0.7, with the same 0.02 step; only the exploration word's
        // hits are marked as exploration.
        searched.forEach { (kw, tracks) -> tracks.forEachIndexed { i, t -> add(t, 0.7 - i * 0.02, null, kw == exploreWord) } }
        val seedIds = seeds.mapTo(HashSet()) { it.id }
        // Sorted before distinctBy, so a track recalled twice keeps the entry the comparator puts
        // first; excluded ids and the seeds themselves are removed.
        val candidates = scored.sortedWith(RecallScoredTrackComparator()).distinctBy { it.first.id }
            .filterNot { it.first.id in exclude || it.first.id in seedIds }.map { it.second }
        // upcomingQueue is the queue after the current track, empty when the current track is not
        // in it; topics with style score -2 or lower are muted.
        val context = FeedContext(
            limit = limit,
            tasteMode = taste.mode,
            musicOnly = playerSettings.value.musicOnly,
            isOpening = recent.isEmpty(),
            recentQueue = recent.take(5),
            upcomingQueue = _playback.value.queue.dropWhile { it.id != _playback.value.current?.id }.drop(1),
            recentSongKeys = recent.take(10).mapTo(HashSet()) { MusicDiscovery.songKey(it) } - "",
            sessionSeenIds = exclude,
            mutedTopics = styleScores.filterValues { it <= -2 }.keys,
        )
        // When the music-only rules leave nothing, the re-ranker runs again without them.
        reRanker.rerank(candidates, context).ifEmpty { reRanker.rerank(candidates, context.copy(musicOnly = false)) }
    }

    fun onQueueSearchQueryChange(query: String) {
        // A blank query resets the whole queue search, results included.
        _queueSearch.update { if (query.isBlank()) QueueSearchUiState(query = query) else it.copy(query = query) }
    }

    fun submitQueueSearch() = runQueueSearch(1)

    fun loadMoreQueueSearch() {
        val s = _queueSearch.value
        // The next page only when more exist and nothing is loading.
        if (s.hasMore && !s.isSearching && !s.loadingMore) runQueueSearch(s.page + 1)
    }

    fun clearQueueSearch() {
        queueSearchJob?.cancel()
        _queueSearch.value = QueueSearchUiState()
    }

    fun playFromQueueSearch(track: Track) = playSearchTrack(track)

    private fun runQueueSearch(page: Int) {
        val query = _queueSearch.value.query.trim()
        if (query.isEmpty()) return
        queueSearchJob?.cancel()
        // Page 1 shows the searching state and message; later pages keep the old message while
        // loading.
        _queueSearch.update { it.copy(isSearching = page == 1, loadingMore = page > 1, message = if (page == 1) "搜索中…" else it.message) }
        queueSearchJob = viewModelScope.launch {
            val found = runCatching { app.biliApi.searchPage(query, page, QUEUE_SEARCH_PAGE_SIZE, "totalrank", true) }
            // runCatching also catches cancellation; this stops a replaced search before it
            // writes.
            ensureActive()
            _queueSearch.update { s ->
                val got = found.getOrNull()
                // Page 1 replaces the results; later pages append without repeated ids, and the
                // page number only moves on success.
                val results = if (page == 1) got?.tracks.orEmpty() else (s.results + got?.tracks.orEmpty()).distinctBy { it.id }
                s.copy(
                    results = results,
                    page = if (got != null) page else s.page,
                    hasMore = got?.hasMore ?: false,
                    isSearching = false,
                    loadingMore = false,
                    message = when {
                        found.isFailure -> "搜索失败：${found.exceptionOrNull()?.message}"
                        results.isEmpty() -> "没有找到「$query」"
                        else -> null
                    },
                )
            }
        }
    }

    // endregion

    // region Now playing, comments, UP space and BGM tags

    // Now playing, fullscreen, play sources
    private val _videoBrightness = MutableStateFlow(1f)
    /** The brightness the video's gesture keeps; the window takes it while the video shows (VideoWindowBrightness). */
    val videoBrightness: StateFlow<Float> = _videoBrightness.asStateFlow()

    /**
     * collect also runs for the first value, so the stored effect and levelling apply from the
     * start; distinctUntilChanged skips unrelated setting changes.
     */
    init {
        // The sound effect and the loudness levelling go onto the player's audio session when they change.
        viewModelScope.launch { playerSettings.map { it.soundFx }.distinctUntilChanged().collect(engine::setSoundFx) }
        viewModelScope.launch {
            playerSettings.map { it.replayGainMode != ReplayGainMode.OFF }.distinctUntilChanged().collect(engine::setLevelling)
        }
    }

    fun shareTextForCurrent(): String? {
        val t = _playback.value.current ?: return null
        // The bvid is taken from the field or parsed from the id; without one the text has no
        // link.
        val bvid = t.bvid.ifBlank { BilibiliApi.parseBvid(t.id).orEmpty() }
        val link = if (bvid.isBlank()) "" else " https://www.bilibili.com/video/$bvid"
        return "${t.title} - ${t.artist}$link"
    }

    fun toggleLikeCurrent() {
        val t = _playback.value.current ?: return
        viewModelScope.launch {
            val liked = app.liked.toggle(t)
            // likedIds follows the toggle's result directly; unlike likeTrack, no COLLECT_LOCAL
            // event is recorded.
            _recommend.update { it.copy(likedIds = if (liked) it.likedIds + t.id else it.likedIds - t.id) }
            _toast.value = if (liked) "已加入我喜欢" else "已取消喜欢"
        }
    }

    /** Likes the current track; unlike toggleLikeCurrent it never takes a like back. */
    fun addCurrentToFav() {
        val t = _playback.value.current ?: return
        viewModelScope.launch {
            // Adds only when not liked yet; the ids and the toast say liked in either case.
            if (!app.liked.isLiked(t.id)) app.liked.add(t)
            _recommend.update { it.copy(likedIds = it.likedIds + t.id) }
            _toast.value = "已加入我喜欢"
        }
    }

    /** Marks the current track not interested (with its undo toast) and moves on. */
    fun dislikeCurrent() {
        val t = _playback.value.current ?: return
        // Marks only when not marked yet, so it never unmarks, then always skips on.
        if (t.id !in _recommend.value.notInterestedIds) toggleNotInterested(t)
        next()
    }

    fun toggleAutoplay() {
        val on = !playerSettings.value.autoplay
        // The toast reflects the new value at once; the saved value reaches playerSettings, and
        // the gapless planning, afterwards.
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
                // setFollowUpResult gives an error text or null; null shows the success message,
                // and any exception's message becomes the toast.
                app.biliApi.setFollowUpResult(mid, follow) ?: if (follow) "已关注 ${t.artist}" else "已取消关注 ${t.artist}"
            }.getOrElse { it.message ?: "操作失败" }
        }
    }

    fun cycleSoundFx() {
        val all = SoundFx.entries
        // Cycles through the SoundFx entries; the engine picks the new effect up from
        // playerSettings once it is saved.
        val fx = all[(playerSettings.value.soundFx.ordinal + 1) % all.size]
        viewModelScope.launch { app.playerPrefs.setSoundFx(fx) }
        _toast.value = fx.label
    }

    /** Keeps the video brightness the gesture set, between 0.1 and 1. */
    fun nudgeVideoBrightness(delta: Float) {
        _videoBrightness.update { (it + delta).coerceIn(0.1f, 1f) }
    }

    /**
     * An empty string when either lookup fails.
     */
    internal suspend fun loadOwnerFace(track: Track): String = runCatching {
        app.biliApi.resolveOwnerFace(app.biliApi.resolveOwnerMid(track).first)
    }.getOrDefault("")

    fun openPlaySourceSheet() {
        val t = _playback.value.current ?: return
        // The sheet opens at once and the parts fill in when loaded; a failure lists the track
        // alone.
        _playSource.value = PlaySourceUiState(visible = true)
        viewModelScope.launch {
            val parts = runCatching { expandIfSeries(t) }.getOrDefault(listOf(t))
            // Labels run P1, P2 and on with each title; the entry sharing the current id or cid is
            // selected.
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
        // Read before dismissing, since dismissing resets the sources.
        val parts = _playSource.value.sources.map { it.track }
        dismissPlaySourceSheet()
        playTrack(item.track, parts, false, false, "选集 · ${parts.size} P", "parts-${item.track.bvid}")
    }

    // Comments, UP space, BGM

    /** The track's page as Bilibili lists it (its aid and cid), for the calls that need them. */
    internal suspend fun resolveVideoPage(t: Track): Track? = runCatching {
        // The listed page with the same cid, or the first page when the track has no cid; null on
        // failure.
        biliApi.viewTracks(t.bvid.ifBlank { t.id }, biliApi.mergedCookie()).firstOrNull { t.cid.isBlank() || it.cid == t.cid }
    }.getOrNull()

    fun openComments() {
        val t = _playback.value.current ?: return
        // Opens with a spinner; openCommentsLoad fills the rest.
        _comments.value = CommentsUiState(visible = true, loading = true)
        viewModelScope.launch { openCommentsLoad(t) }
    }

    fun dismissComments() {
        _comments.value = CommentsUiState()
    }

    fun retryComments() {
        // The comments' own track comes first, so a retry reloads the video the sheet shows even
        // after playback moved on.
        val t = _comments.value.track ?: _playback.value.current ?: return
        _comments.update { it.copy(loading = true, error = null) }
        viewModelScope.launch { openCommentsLoad(t) }
    }

    fun changeCommentsSort(hot: Boolean) {
        // Clearing the list first makes the reload start from the first page in the new order.
        _comments.update { it.copy(sortHot = hot, comments = emptyList(), hasMore = false) }
        retryComments()
    }

    /** The next page from the API that gave the first one: page numbers on /x/v2/reply, the cursor on /reply/main. */
    fun loadMoreComments() {
        val s = _comments.value
        val t = s.track ?: return
        // No request without a next page or while one loads.
        if (!s.hasMore || s.loadingMore) return
        _comments.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            // Page number, API choice and cursor all come from the previous response, 40 comments
            // a page.
            val r = runCatching { biliApi.listComments(t.aid, 40, s.currentPage, s.usedMainApi, s.cursor) }
                .getOrElse { BilibiliApi.CommentPage(emptyList(), false, it.message ?: "网络错误") }
            if (r.error != null) _toast.value = r.error
            _comments.update {
                // An error keeps the list; otherwise new comments append without repeated rpids,
                // more pages need a non-empty page, and the total only grows.
                if (r.error != null) it.copy(loadingMore = false) else it.copy(
                    comments = (it.comments + r.comments).distinctBy { c -> c.rpid },
                    loadingMore = false,
                    currentPage = r.nextPn,
                    hasMore = r.hasMore && r.comments.isNotEmpty(),
                    cursor = r.nextCursor,
                    usedMainApi = r.usedMainApi,
                    total = maxOf(it.total, r.total),
                )
            }
            takeOwnCommentLikes()
        }
    }

    fun loadAllCommentReplies(comment: BilibiliApi.Comment) {
        val t = _comments.value.track ?: return
        _comments.update { it.copy(loadingRepliesRoot = comment.rpid) }
        viewModelScope.launch {
            val all = mutableListOf<BilibiliApi.Comment>()
            var pn = 1
            // Fetches 20 replies a page while the page number taken from each response is 10 or
            // less, stopping when a page is empty or says there are no more.
            while (pn <= 10) {
                val r = runCatching { biliApi.listCommentReplies(t.aid, comment.rpid.toString(), 20, pn) }
                    .getOrElse { BilibiliApi.CommentPage(emptyList(), false, it.message) }
                // An error shows as a toast, but the replies gathered so far are still used.
                r.error?.let { _toast.value = it }
                all += r.comments
                if (!r.hasMore || r.comments.isEmpty()) break
                pn = r.nextPn
            }
            // The thread's replies are replaced only when something was loaded.
            _comments.update { s ->
                s.copy(
                    loadingRepliesRoot = null,
                    comments = s.comments.map { if (it.rpid == comment.rpid && all.isNotEmpty()) it.copy(replies = all) else it },
                )
            }
        }
    }

    /** Folds every opened thread back to its first three replies. */
    fun closeCommentReplies() {
        // Example: a thread with 40 loaded replies keeps the first 3.
        _comments.update { s -> s.copy(comments = s.comments.map { it.copy(replies = it.replies.take(3)) }) }
    }

    fun toggleCommentLike(rpid: Long) {
        // The like flips locally first; sendCommentLike then sends it.
        _comments.update { it.copy(likedRpids = if (rpid in it.likedRpids) it.likedRpids - rpid else it.likedRpids + rpid) }
        sendCommentLike(rpid)
    }

    fun beginReplyComment(comment: BilibiliApi.Comment) {
        _comments.update { it.copy(replyTo = comment) }
    }

    fun cancelReplyComment() {
        _comments.update { it.copy(replyTo = null) }
    }

    fun onCommentDraftChange(text: String) {
        _comments.update { it.copy(draft = text) }
    }

    fun postComment() {
        val s = _comments.value
        val t = s.track ?: return
        // Ignored while posting or with a blank draft.
        if (s.posting || s.draft.isBlank()) return
        val to = s.replyTo
        // A reply to a reply joins that reply's root thread; a reply to a top-level comment uses
        // its own rpid. Example: answering rpid 9 whose root is 5 sends root 5 and parent 9.
        val root = to?.let { if (it.root > 0L) it.root else it.rpid }
        _comments.update { it.copy(posting = true) }
        viewModelScope.launch {
            val err = runCatching {
                // postComment gives an error text, or null on success.
                biliApi.postComment(s.draft, t.aid, root?.toString().orEmpty(), to?.rpid?.toString().orEmpty())
            }.getOrElse { it.message ?: "发送失败" }
            if (err != null) {
                _comments.update { it.copy(posting = false) }
                _toast.value = err
                return@launch
            }
            _comments.update { it.copy(posting = false, draft = "", replyTo = null) }
            _toast.value = if (to != null) "回复已发送" else "评论已发送"
            val rootComment = _comments.value.comments.firstOrNull { it.rpid == root }
            // A reply reloads its thread when that thread is listed; otherwise the whole list
            // reloads.
            if (rootComment != null) loadAllCommentReplies(rootComment) else openCommentsLoad(t)
        }
    }

    fun openUpSpace(track: Track) {
        viewModelScope.launch { openUpSpace(track.ownerMid, track.artist, track) }
    }

    fun clearUpSpace() {
        _upSpace.value = UpSpaceUiState()
    }

    fun toggleUpFollow() {
        val p = _upSpace.value.profile ?: return
        viewModelScope.launch {
            val follow = !p.isFollowing
            // setFollowUpResult gives an error text, or null on success.
            val err = runCatching { biliApi.setFollowUpResult(p.mid, follow) }.getOrElse { it.message ?: "操作失败" }
            if (err != null) {
                _toast.value = err
                return@launch
            }
            // The follow state is read back, assuming the requested one if that fails; the
            // follower count moves by the real change and never below 0.
            val now = runCatching { biliApi.isFollowingUp(p.mid) }.getOrDefault(follow)
            val delta = if (now == p.isFollowing) 0 else if (now) 1 else -1
            _upSpace.update { s ->
                s.copy(profile = s.profile?.let { it.copy(isFollowing = now, follower = (it.follower + delta).coerceAtLeast(0)) })
            }
            _toast.value = if (now) "已关注 ${p.name}" else "已取消关注 ${p.name}"
        }
    }

    fun playFromUpSpace(track: Track, queue: List<Track>) {
        val s = _upSpace.value
        // The UP's mid goes into the source id.
        playTrack(track, queue, false, false, "UP · ${s.profile?.name ?: track.artist}", "up-${s.mid}")
    }

    fun loadUpVideosNextPage() = loadUpVideosPage(_upSpace.value.page + 1)

    fun loadUpVideosPrevPage() = loadUpVideosPage(_upSpace.value.page - 1)

    fun reloadUpVideos() = loadUpVideosPage(_upSpace.value.page)

    private fun loadUpVideosPage(page: Int) {
        val s = _upSpace.value
        val mid = s.mid ?: return
        // Pages count from 1; no request while one loads.
        if (page < 1 || s.loadingMore) return
        _upSpace.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            val r = runCatching { biliApi.upVideos(mid, page, 40) }.getOrNull()
            // Each page replaces the list. On failure hasMore is kept so a retry stays possible;
            // an empty page ends paging.
            if (r == null || r.tracks.isEmpty()) {
                _upSpace.update { it.copy(loadingMore = false, hasMore = r == null && it.hasMore) }
                _toast.value = if (r == null) "投稿加载失败" else "没有更多投稿了"
                return@launch
            }
            val name = s.profile?.name.orEmpty()
            // Blank artists get the UP's name, and every video gets the UP's mid.
            _upSpace.update {
                it.copy(
                    videos = r.tracks.map { t -> t.copy(artist = t.artist.ifBlank { name }, ownerMid = mid) },
                    page = page,
                    hasMore = r.hasMore,
                    total = maxOf(it.total, r.total),
                    loadingMore = false,
                    error = null,
                )
            }
        }
    }

    fun openUpCollection(season: BilibiliApi.UpSeason) {
        _upSpace.update { it.copy(selectedSeason = season, seasonVideos = emptyList(), seasonLoading = true) }
        viewModelScope.launch {
            val tracks = upSeasonTracks(season)
            // A result for a season no longer selected is dropped.
            _upSpace.update { if (it.selectedSeason?.id == season.id) it.copy(seasonVideos = tracks, seasonLoading = false) else it }
        }
    }

    fun backToUpCollections() {
        _upSpace.update { it.copy(selectedSeason = null, seasonVideos = emptyList(), seasonLoading = false) }
    }

    private suspend fun upSeasonTracks(season: BilibiliApi.UpSeason): List<Track> {
        val s = _upSpace.value
        // The selected season's loaded videos are reused; otherwise only the first page of 50 is
        // fetched.
        if (s.selectedSeason?.id == season.id && s.seasonVideos.isNotEmpty()) return s.seasonVideos
        val mid = s.mid ?: return emptyList()
        return runCatching { biliApi.seasonArchivesPage(mid, season.id, 1, 50).tracks }.getOrDefault(emptyList())
            .map { it.copy(artist = it.artist.ifBlank { s.profile?.name.orEmpty() }) }
    }

    fun playCollectionNext(season: BilibiliApi.UpSeason) {
        viewModelScope.launch {
            val tracks = upSeasonTracks(season)
            if (tracks.isEmpty()) {
                _toast.value = "合集暂无内容"
                return@launch
            }
            // Inserted in reverse because each queuePlayNext goes right after the current track.
            // Example: [A, B, C] inserts C, then B, then A, giving current, A, B, C; the final
            // toast replaces theirs.
            if (_playback.value.current == null) playTrack(tracks.first(), tracks, false) else tracks.asReversed().forEach { queuePlayNext(it) }
            _toast.value = "已加入下一首播放：${season.title} · ${tracks.size} 首"
        }
    }

    fun addCollectionToPlaylist(season: BilibiliApi.UpSeason) {
        viewModelScope.launch {
            val tracks = upSeasonTracks(season)
            if (tracks.isEmpty()) {
                _toast.value = "合集暂无内容"
                return@launch
            }
            // A new local playlist named after the season, filled in season order.
            val id = app.localPlaylists.create(season.title)
            tracks.forEach { app.localPlaylists.addTrack(id, it) }
            _toast.value = "已存为歌单「${season.title}」· ${tracks.size} 首"
        }
    }

    /** BGM of the current video from its tags (bgm_info as the fallback), each looked up in Bilibili's music search. */
    fun recognizeBiliBgmOnCurrent() {
        val t = _playback.value.current
        // Only a track with a parseable bvid counts as a Bilibili video.
        val bvid = t?.let { BilibiliApi.parseBvid(it.bvid.ifBlank { it.id }) }
        if (t == null || bvid == null) {
            _toast.value = "当前不是 B 站视频"
            return
        }
        // One recognition at a time.
        if (_biliRecognize.value.loading) return
        _biliRecognize.value = BiliRecognizeUiState(loading = true)
        viewModelScope.launch {
            val tags = runCatching { recognizeBgmTags(bvid, t, _playback.value.positionMs) }.getOrDefault(emptyList())
            // Each tag is searched as "title artist" in the music zone, six hits each, without
            // repeated ids.
            val tracks = tags.flatMap { tag ->
                runCatching { biliApi.searchMusic("${tag.title} ${tag.artist}".trim(), 6) }.getOrDefault(emptyList())
            }.distinctBy { it.id }
            // The panel opens only when tags were found.
            _biliRecognize.value = BiliRecognizeUiState(panelVisible = tags.isNotEmpty(), tracks = tracks, tags = tags.map { it.rawName })
            if (tags.isEmpty()) _toast.value = "这个视频没有标注 BGM"
        }
    }

    fun dismissBiliRecognizePanel() {
        _biliRecognize.update { it.copy(panelVisible = false) }
    }

    fun playBiliRecognizeTrack(track: Track, queue: List<Track>) {
        dismissBiliRecognizePanel()
        playTrack(track, queue, false, false, "BGM 识别", "bgm-${track.id}")
    }

    // endregion

    // region Library, playlists, collect and import

    internal val coverStore get() = app.playlistCovers
    internal val registry get() = app.sourceRegistry
    /**
     * Bumped by each open and by cancelPlaylistLoad; loaders compare it to drop the result of an
     * older request.
     */
    internal var playlistOpenSeq = 0
    private var playlistJob: Job? = null
    /**
     * Time of the last accepted tap for markExplicitPlaylistPlay.
     */
    private var lastExplicitPlaylistPlayMs = 0L
    private val playlistPageSize = 40
    private val importer by lazy { ExternalPlaylistImporter(app.biliApi) }
    private var importJob: Job? = null
    private val importBatch = 50

    init {
        // Stored plays go before anything already played this run, keeping oldest first.
        viewModelScope.launch { sessionRecent.addAll(0, runCatching { recentStore.tracks() }.getOrDefault(emptyList())) }
    }

    internal suspend fun applyCover(playlist: Playlist): Playlist =
        runCatching { coverStore.apply(playlist) }.getOrDefault(playlist)

    /** The parts of a multi-part video, or the track alone. */
    internal suspend fun expandIfSeries(track: Track): List<Track> {
        // The bvid comes from the field or is parsed from the id; without one there is nothing to
        // expand.
        val bvid = track.bvid.ifBlank { BilibiliApi.parseBvid(track.id).orEmpty() }
        if (bvid.isBlank()) return listOf(track)
        val parts = runCatching { biliApi.listArchiveParts(bvid) }.getOrDefault(emptyList())
        // A one-part video expands to the season (合集) that holds it, when it is in one.
        if (parts.size <= 1) runCatching { biliApi.seasonTracksOf(bvid) }.getOrNull()?.takeIf { it.size > 1 }?.let { return it }
        // Several parts list as parts; otherwise the track alone.
        return if (parts.size > 1) parts else listOf(track)
    }

    fun refreshLibrary() {
        viewModelScope.launch {
            // A failing liked list gives null; a failing local list gives none.
            val liked = runCatching { applyCover(likedStore.toPlaylist()) }.getOrNull()
            val locals = runCatching { localPl.list().map { applyCover(it.toPlaylist()) } }.getOrDefault(emptyList())
            val loggedIn = biliApi.isLoggedInCookie()
            // Folder lists carry no cover: keep the ones filled in by opening a folder.
            val covers = _library.value.biliPlaylists.associate { it.id to it.coverUrl }
            // Logged out clears the folders; a failed request keeps the ones shown.
            val bili = if (!loggedIn) emptyList() else runCatching {
                biliApi.favFolders().map { applyCover(Playlist(it.id, it.title, covers[it.id], it.count)) }
            }.getOrElse { _library.value.biliPlaylists }
            val offline = runCatching { app.trackCache.list().size }.getOrDefault(0)
            // Session plays newest first, each once.
            val recent = sessionRecent.reversed().distinctBy { it.id }
            _library.value = LibraryUiState(loggedIn, bili, offline, liked, locals, recent)
            // Home gets the same folders, covers included.
            _home.update { it.copy(playlists = bili, biliLoggedIn = loggedIn) }
        }
    }

    fun createLocalPlaylist(name: String) {
        // A blank name would make an empty 「新建歌单」 that the collect sheet's cleanup drops unseen.
        if (name.isBlank()) {
            _toast.value = "歌单名不能为空"
            return
        }
        viewModelScope.launch {
            val id = localPl.create(name)
            // The title the store saved, or the typed name if it cannot be found.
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
        // The cover of the latest play and the count of session plays.
        openPlaylist(Playlist("recent", "最近播放", sessionRecent.lastOrNull()?.coverUrl, sessionRecent.size))
    }

    /** Bilibili's ranking of the music zone as the read-only playlist 排行榜 (loaded by loadPlaylistDetail). */
    fun openLeaderboard() {
        openPlaylist(Playlist(LEADERBOARD_ID, "排行榜"))
    }

    fun requestLogin(source: MusicSourceType) {
        if (source != MusicSourceType.BILIBILI) return
        viewModelScope.launch {
            // signIn gives an error text or null on success; then every screen that depends on
            // login reloads, the collect sheet's folders too when it is open.
            _toast.value = biliApi.signIn() ?: "已登录 B 站"
            refreshLibrary()
            refreshHome()
            refreshMeStats()
            if (_collect.value.visible) refreshCollectBiliFolders()
        }
    }

    fun openPlaylist(playlist: Playlist) {
        playlistJob?.cancel()
        // The sequence number lets loadPlaylistDetail drop its result if another playlist was
        // opened meanwhile.
        val seq = ++playlistOpenSeq
        _playlistDetail.value = PlaylistDetailUiState(playlist = playlist, loading = true, requestSeq = seq)
        playlistJob = viewModelScope.launch { loadPlaylistDetail(playlist, seq) }
    }

    fun cancelPlaylistLoad() {
        playlistJob?.cancel()
        // Bumping the sequence also drops the result of a load that finishes despite the cancel.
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
        // Pages known from the total, rounded up. Example: 95 tracks at 40 a page give (95 + 39) /
        // 40 = 3.
        val knownPages = (cur.total + playlistPageSize - 1) / playlistPageSize
        // Going forward needs more pages or a page within the known count; going back stops at
        // page 1.
        if (cur.loading || cur.loadingMore || page < 1 || (page > cur.page && !cur.hasMore && page > knownPages)) return
        // Only Bilibili folders page; other lists are loaded whole.
        if (pl.id.startsWith("local-") || pl.id == "recent" || pl.source != MusicSourceType.BILIBILI) return
        val seq = playlistOpenSeq
        _playlistDetail.update { it.copy(loadingMore = true) }
        playlistJob = viewModelScope.launch {
            val result = runCatching { biliApi.favTracksPage(pl.id, page, playlistPageSize, true) }
            // A load from before another open or a cancel is dropped.
            if (seq != playlistOpenSeq) return@launch
            result.onSuccess { p ->
                _playlistDetail.update {
                    // The page replaces the list; a reported total of 0 keeps the old one.
                    it.copy(tracks = p.tracks, page = page, hasMore = p.hasMore, total = p.total.takeIf { t -> t > 0 } ?: it.total, loadingMore = false, error = null)
                }
            }.onFailure { e ->
                _playlistDetail.update { it.copy(loadingMore = false) }
                _toast.value = e.message ?: "加载失败"
            }
        }
    }

    fun playFromPlaylistDetail(track: Track?, list: List<Track>) {
        // With no track the list plays from its start; an empty list does nothing.
        val start = track ?: list.firstOrNull() ?: return
        val pl = _playlistDetail.value.playlist
        // The playlist's title and id become the source label and id.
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
            // The detail screen takes the new name when it shows this playlist.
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
            // On failure the error becomes the toast and nothing reloads.
            val result = runCatching { biliApi.purgeInvalidFromFav(pl.id) }
                .getOrElse { e -> _toast.value = e.message ?: "清理失败"; return@launch }
            _toast.value = result.message
            // The detail reloads only if it still shows this folder.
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
            // A folder that fails to clean is skipped.
            before.forEach { f -> runCatching { biliApi.purgeInvalidFromFav(f.id) } }
            // The official clean reports no count, so the removed items are counted from the folder sizes.
            val after = runCatching { biliApi.favFolders() }.getOrDefault(before)
            // The removed count comes from the sizes. Example: folders of 120 and 30 becoming 110
            // and 30 give 150 - 140 = 10.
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
        // Reloads with the same track and tab.
        viewModelScope.launch { openCollectSheetLoad(st.track, st.tab == CollectTab.Bili) }
    }

    fun collectToPlaylist(playlistId: String) {
        val t = _collect.value.track ?: return
        viewModelScope.launch {
            val added = localPl.addTrack(playlistId, t)
            // Only a real addition is a COLLECT_LOCAL signal; a duplicate gets the already-there
            // toast.
            if (added) recordEvent(t, RecommendationEventType.COLLECT_LOCAL)
            val title = localPl.list().firstOrNull { it.id == playlistId }?.title ?: "歌单"
            _collect.update { it.copy(visible = false, toast = if (added) "已加入「$title」" else "「$title」里已有这首") }
            refreshHome()
            refreshLibrary()
        }
    }

    fun collectCreateAndAdd(name: String) {
        // The new playlist's id goes straight to collectToPlaylist, which launches its own work.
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
        // One sync at a time.
        if (st.biliSyncing) return
        val folderId = st.selectedBiliFolderId.orEmpty()
        _collect.update { it.copy(biliSyncing = true) }
        viewModelScope.launch {
            // Parts of one video share its aid, so each video is sent once.
            val videos = (if (series) expandIfSeries(t) else listOf(t)).distinctBy { it.bvid.ifBlank { it.id } }
            // addToFavFolder gives an error text or null for each video.
            val errors = videos.mapNotNull { biliApi.addToFavFolder(folderId, it) }
            val title = st.biliFolders.firstOrNull { it.id == folderId }?.title ?: "收藏夹"
            _collect.update {
                // Only when every video failed does the sheet stay open with the first error;
                // otherwise it closes with the success message.
                if (errors.size == videos.size) it.copy(biliSyncing = false, toast = errors.first())
                else it.copy(biliSyncing = false, visible = false, toast = "已收藏到 B 站「$title」")
            }
            refreshLibrary()
        }
    }

    fun createBiliFolderAndCollect(name: String) {
        viewModelScope.launch {
            // A null id means the folder was not created, and err is shown.
            val (id, err) = biliApi.createFavFolder(name, 0)
            if (id == null) {
                _collect.update { it.copy(toast = err) }
                return@launch
            }
            _collect.update {
                // The new folder appears at once with 0 items and is selected before collecting
                // into it.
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
        // No second import while one runs; the input is kept and the rest of the state starts
        // over.
        if (_importPlaylist.value.busy) return
        _importPlaylist.value = ImportPlaylistUiState(visible = true, input = input, busy = true, message = "正在解析…")
        importJob = viewModelScope.launch {
            val (parsed, msg) = withContext(Dispatchers.IO) {
                // Parsing runs on IO; an exception becomes a null result with its message.
                runCatching { importer.parseForImport(input) }.getOrElse { null to (it.message ?: "解析失败") }
            }
            if (parsed == null) {
                _importPlaylist.update { it.copy(busy = false, message = msg) }
                return@launch
            }
            _importPlaylist.update { it.copy(parsed = parsed, total = parsed.songs.size, message = null) }
            // Matching starts at once with the first batch.
            matchImportBatch()
        }
    }

    fun continueImportPlaylist() {
        val st = _importPlaylist.value
        // Only a paused import with a parsed list continues.
        if (st.busy || st.parsed == null || !st.paused) return
        _importPlaylist.update { it.copy(busy = true, paused = false) }
        importJob = viewModelScope.launch { matchImportBatch() }
    }

    /** Matches the next 50 songs on Bilibili and saves the matches; pauses while songs remain. */
    private suspend fun matchImportBatch() {
        val st = _importPlaylist.value
        val parsed = st.parsed ?: return
        val offset = st.done
        // The next batch starts where done stopped: up to 50 songs.
        val batch = parsed.songs.drop(offset).take(importBatch)
        // Progress moves done forward from the batch's start while it matches.
        val result = importer.matchSongsBatch(batch, { done, _, current ->
            _importPlaylist.update { it.copy(done = offset + done, current = current) }
        }, parsed.platform)
        // The playlist is created with the first batch that matches anything; later batches add to
        // it. Example: 120 songs run as 50, 50 and 20, pausing after the first two.
        val pid = st.savedPlaylistId ?: if (result.matched.isEmpty()) null else localPl.create(parsed.name)
        if (pid != null) result.matched.forEach { localPl.addTrack(pid, it) }
        // done counts the whole batch, matched or not.
        val done = offset + batch.size
        val matched = st.matched + result.matched
        val missing = st.missing + result.missing
        val finished = done >= parsed.songs.size
        _importPlaylist.update {
            it.copy(
                busy = false, done = done, matched = matched, missing = missing, savedPlaylistId = pid, paused = !finished,
                message = if (finished && pid == null) "没有匹配到任何一首（未匹配 ${missing.size} 首），未创建歌单"
                else if (finished) "已导入「${parsed.name}」：匹配 ${matched.size} 首，未匹配 ${missing.size} 首"
                else "已匹配 $done/${parsed.songs.size} 首，继续匹配剩下的歌？",
            )
        }
        refreshLibrary()
        refreshHome()
    }

    // endregion

    // region Me and player settings

    fun refreshMeStats() {
        viewModelScope.launch {
            // The session lookup runs on IO.
            val bili = withContext(Dispatchers.IO) { biliSession() }
            _me.update {
                it.copy(
                    sessions = listOf(bili),
                    likedCount = app.liked.tracks().size,
                    recentCount = app.recent.tracks().size,
                    playlistCount = app.localPlaylists.list().size,
                    hiddenCount = app.notInterested.tracks().size,
                )
            }
            refreshCacheManager()
        }
    }

    /** The Bilibili session from the login cookie, with the name and face the nav endpoint gives. */
    private suspend fun biliSession(): AuthSession {
        // Logged out gives an empty session; a failed nav request still gives a logged-in session
        // without name and face.
        if (!app.biliApi.isLoggedInCookie()) return AuthSession(MusicSourceType.BILIBILI)
        val data = runCatching {
            app.biliApi.getJson("https://api.bilibili.com/x/web-interface/nav", app.biliApi.mergedCookie()).optJSONObject("data")
        }.getOrNull()
        return AuthSession(MusicSourceType.BILIBILI, true, data?.optString("uname")?.ifBlank { null }, data?.optString("face")?.ifBlank { null })
    }

    fun requestLogout(source: MusicSourceType) {
        if (source != MusicSourceType.BILIBILI) return
        // The cookie is cleared at once, then the Me screen reloads.
        app.biliApi.clearLoginCookie()
        refreshMeStats()
    }

    /** The 播放后备源 picked on the Me screen ("" = none): kept apart from the active play source. */
    fun setFallbackSource(id: String) = _me.update { it.copy(fallbackSourceId = id) }

    /**
     * These setters only write the preferences; playerSettings carries each change to the
     * collectors in the init blocks and to the .value reads.
     */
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

    fun setSoundFx(fx: SoundFx) {
        viewModelScope.launch { app.playerPrefs.setSoundFx(fx) }
    }

    fun setNetworkIntensity(intensity: NetworkIntensity) {
        viewModelScope.launch { app.playerPrefs.setNetworkIntensity(intensity) }
    }

    fun setAutoCache(enabled: Boolean) {
        viewModelScope.launch { app.playerPrefs.setAutoCache(enabled) }
    }

    fun setGameLiteMode(enabled: Boolean) {
        viewModelScope.launch { app.playerPrefs.setGameLiteMode(enabled) }
    }

    fun setGameMixAudio(enabled: Boolean) {
        viewModelScope.launch { app.playerPrefs.setGameMixAudio(enabled) }
    }


    // endregion

    // region BGM identification

    internal val _bgm = MutableStateFlow(BgmUiState())
    val bgm: StateFlow<BgmUiState> = _bgm.asStateFlow()
    private var bgmJob: Job? = null

    init {
        // The model line follows the stored BGM profile, as SetBgmModel names it, from the start.
        viewModelScope.launch {
            // The line reads "name · model id", or is empty without a profile.
            app.llmConfigStore.state.map { it.bgmProfile }.distinctUntilChanged().collect { p ->
                _bgm.update { it.copy(modelName = p?.let { "${it.name} · ${it.modelId}" }.orEmpty()) }
            }
        }
    }

    /** Bilibili music search for each candidate's query, the hits ranked against all candidates. */
    suspend fun searchBiliForSongCandidates(candidates: List<SongCandidate>): List<Track> {
        // Each candidate's query is searched for up to 12 hits, failures giving none; the merged
        // hits are ranked against all candidates and the top 12 kept.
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
        // Needs either ACR or a BGM model; ACR is used when both are set.
        if (!acr.isConfigured && profile == null) {
            _toast.value = "请先在 AI 设置里配置哼唱识别或 BGM 模型"
            return
        }
        // The panel enters its identifying state with the old results cleared.
        _bgm.update { it.copy(identifying = true, message = null, tracks = emptyList()) }
        bgmJob = viewModelScope.launch {
            runCatching {
                val guess = if (acr.isConfigured) {
                    val audio = resolveBgmClipTrack(this@AppViewModel, track)
                    // The clip starts at the current playing position of the resolved audio
                    // stream.
                    val wav = clipBgmWav(audio.streamUrl, _playback.value.positionMs).getOrThrow()
                    AcrRecognizer.identify(acr, wav.readBytes(), false).getOrThrow()
                } else {
                    val prompt = "视频《${track.title}》（UP 主：${track.artist}，标签：${track.tags.joinToString("、")}）里的背景音乐是哪首歌？"
                    // profile is not null here: the check above returned when both were missing,
                    // and this branch runs only without ACR.
                    val reply = LlmClient().chat(profile!!, "你是识别视频背景音乐的助手。回答后附一个 JSON 代码块：{\"reply\": \"\", \"songs\": [{\"title\": \"\", \"artist\": \"\"}]}", listOf(LlmClient.Message("user", prompt))).getOrThrow()
                    SongGuessParser.parse(reply.text).candidates
                }
                // Only the first guess is searched; no guess fails with a message.
                val top = guess.firstOrNull() ?: error("没有识别出歌曲")
                top.title to searchBgmMatches(app.sourceRegistry.get(MusicSourceType.BILIBILI), this@AppViewModel, top.bilibiliQuery)
            }.onSuccess { (title, tracks) ->
                _bgm.update { it.copy(identifying = false, title = title, tracks = tracks) }
            }.onFailure { e ->
                if (e !is CancellationException) _bgm.update { it.copy(identifying = false, message = e.message ?: "识别失败") }
            }
        }
    }

    /** Stops a running identification and folds the panel away; the chosen model stays. */
    fun closeBgmPanel() {
        // Cancelling makes onFailure skip its update, so the reset here stays.
        bgmJob?.cancel()
        _bgm.update { BgmUiState(modelName = it.modelName) }
    }

    // endregion

    companion object {
        /**
         * Page sizes of the queue search and the main search.
         */
        private const val QUEUE_SEARCH_PAGE_SIZE = 20
        private const val SEARCH_PAGE_SIZE = 20
        /**
         * TICK_MS paces tick; LONG_PLAY_MS is 90 minutes.
         */
        private const val TICK_MS = 500L
        private const val LONG_PLAY_MS = 90 * 60_000L

        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            // Builds the view model on the application's instance.
            initializer { AppViewModel(MelsanixApp.instance) }
        }
    }
}
