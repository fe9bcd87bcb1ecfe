package com.melsanix.mobile.playback

import android.content.Context
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.melsanix.mobile.data.SoundFx
import com.melsanix.mobile.domain.Track
import java.io.File
import kotlin.math.pow

/**
 * 播放引擎：全局唯一的 ExoPlayer。在线流经过流缓存（[streamCache]）；本地文件直接读。
 * 队列与播放模式由 AppViewModel 决定，引擎每次只装一首。
 * 无缝播放时，AppViewModel 另把下一首交给引擎（[queueNext]），排在当前这首之后。
 */
@OptIn(UnstableApi::class)
class PlayerEngine(private val context: Context) {

    /** The stream cache: bytes of streamed tracks, kept by URL without its (expiring) query. */
    val streamCache: SimpleCache by lazy {
        SimpleCache(File(context.cacheDir, "stream"), LeastRecentlyUsedCacheEvictor(STREAM_CACHE_BYTES), StandaloneDatabaseProvider(context))
    }

    private val http = DefaultHttpDataSource.Factory()
        .setUserAgent(USER_AGENT)
        .setDefaultRequestProperties(mapOf("Referer" to "https://www.bilibili.com"))
        .setAllowCrossProtocolRedirects(true)
    private val local = DefaultDataSource.Factory(context, http)
    private val cached by lazy {
        CacheDataSource.Factory().setCache(streamCache).setUpstreamDataSourceFactory(local)
            .setCacheKeyFactory { spec -> spec.uri.buildUpon().clearQuery().build().toString() }
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build()

    /** The track loaded now (with its resolved URLs). */
    var current: Track? = null
        private set

    /** Set by the view model: previous (-1) / next (+1) from the notification and other controllers. */
    var onSkip: ((Int) -> Unit)? = null

    /** What the media session drives: the player, with previous/next handed to [onSkip]. */
    val sessionPlayer: Player = object : ForwardingPlayer(player) {
        private val skips = intArrayOf(
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        )
        override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands().buildUpon().addAll(*skips).build()
        override fun isCommandAvailable(command: Int): Boolean = command in skips || super.isCommandAvailable(command)
        override fun seekToNext() { onSkip?.invoke(1) }
        override fun seekToNextMediaItem() { onSkip?.invoke(1) }
        override fun seekToPrevious() { onSkip?.invoke(-1) }
        override fun seekToPreviousMediaItem() { onSkip?.invoke(-1) }
    }

    /** Loads [track] from [audioUri] (a stream URL or a local file), with its video stream when resolved, and plays it. */
    fun play(track: Track, audioUri: String, startMs: Long = 0L) {
        current = track
        level(track)
        next = null
        player.setMediaSource(mediaSource(track, audioUri), startMs)
        player.prepare()
        player.play()
    }

    fun stop() {
        current = null
        next = null
        player.stop()
        player.clearMediaItems()
    }

    fun streamCacheBytes(): Long = streamCache.cacheSpace

    /** The gain on the player's audio session that the volume boost setting asks for. */
    internal var boost: LoudnessEnhancer? = null

    private var boostDb = 0f

    /** Raises the output by [db] decibels; 0 turns the boost off. */
    fun setVolumeBoost(db: Float) {
        boostDb = db
        applyGain()
    }

    /** Whether each track plays at its stream's target loudness (音量均衡). */
    private var levelling = false

    /** The levelling gain in dB applied now: the current track's [Track.levelGainDb] while levelling, else 0. */
    internal var levelDb = 0f
        private set

    /** Turns the levelling on or off, for the current track at once. */
    fun setLevelling(on: Boolean) {
        levelling = on
        level(current)
    }

    private fun level(track: Track?) {
        levelDb = if (levelling) track?.levelGainDb ?: 0f else 0f
        applyGain()
    }

    /** The boost and a levelling raise go to the LoudnessEnhancer; a levelling cut lowers the player's volume. */
    private fun applyGain() {
        val db = boostDb + levelDb.coerceAtLeast(0f)
        if (boost == null && db > 0f) boost = runCatching { LoudnessEnhancer(player.audioSessionId) }.getOrNull()
        boost?.run {
            setTargetGain((db * 100).toInt())
            enabled = db > 0f
        }
        player.volume = 10f.pow(levelDb.coerceAtMost(0f) / 20f)
    }

    /** The effect on the player's audio session that the sound effect setting asks for; null for 原声. */
    internal var effect: AudioEffect? = null
        private set

    /**
     * Puts [fx] on the audio session in place of the effect before: a bass boost, an equalizer raising the vocal
     * bands, or a virtualizer. Equalizer bands run from low to high; from the second fifth to the fourth fifth of
     * them is the voice's range (910 Hz and 3.6 kHz of the usual five bands, 500 Hz to 4 kHz of ten).
     */
    fun setSoundFx(fx: SoundFx) {
        effect?.release()
        effect = runCatching {
            val session = player.audioSessionId
            when (fx) {
                SoundFx.OFF -> null
                SoundFx.BASS -> BassBoost(0, session).apply { setStrength(FX_STRENGTH) }
                SoundFx.VOCAL -> Equalizer(0, session).apply {
                    val voice = numberOfBands * 2 / 5 until numberOfBands * 4 / 5
                    for (band in 0 until numberOfBands) setBandLevel(band.toShort(), if (band in voice) VOCAL_RAISE_MB else 0)
                }
                SoundFx.SURROUND -> Virtualizer(0, session).apply { setStrength(FX_STRENGTH) }
            }?.apply { enabled = true }
        }.getOrNull()
    }

    /** Drops every cached stream (call off the main thread). */
    fun clearStreamCache() {
        streamCache.keys.toList().forEach { streamCache.removeResource(it) }
    }

    /** 无缝播放: the track queued in the player after [current] (its next media item), if any. */
    var next: Track? = null
        private set

    /** Queues [track] from [audioUri] as the player's next item (in place of one queued before), so it follows without a gap. */
    fun queueNext(track: Track, audioUri: String) {
        dropNext()
        next = track
        player.addMediaSource(mediaSource(track, audioUri))
    }

    /** Takes the queued next item out of the player. */
    fun dropNext() {
        next = null
        val after = player.currentMediaItemIndex + 1
        if (player.mediaItemCount > after) player.removeMediaItems(after, player.mediaItemCount)
    }

    /** The source [play] builds: [audioUri] with the track's video stream when resolved. */
    private fun mediaSource(track: Track, audioUri: String): MediaSource {
        val meta = MediaMetadata.Builder().setTitle(track.title).setArtist(track.artist)
            .setArtworkUri(track.coverUrl?.let(Uri::parse)).build()
        fun source(uri: String) = ProgressiveMediaSource.Factory(if (uri.startsWith("http")) cached else local)
            .createMediaSource(MediaItem.Builder().setMediaId(track.id).setUri(uri).setMediaMetadata(meta).build())
        val audio = source(audioUri)
        return if (track.videoUrl.isBlank()) audio else MergingMediaSource(source(track.videoUrl), audio)
    }

    init {
        // The player went on to the queued item by itself: that track is current now and the one that ended leaves the playlist.
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val queued = next ?: return
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || queued.id != mediaItem?.mediaId) return
                current = queued
                level(queued)
                next = null
                player.removeMediaItems(0, player.currentMediaItemIndex)
            }
        })
    }

    private companion object {
        const val STREAM_CACHE_BYTES = 512L * 1024 * 1024
        const val FX_STRENGTH: Short = 800
        const val VOCAL_RAISE_MB: Short = 600
        const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
    }
}
