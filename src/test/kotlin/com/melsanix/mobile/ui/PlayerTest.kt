package com.melsanix.mobile.ui

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.melsanix.mobile.MainActivity
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.AudioQuality
import com.melsanix.mobile.data.ReplayGainMode
import com.melsanix.mobile.data.SoundFx
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.RecommendationEventType
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.playback.PlaybackService
import java.time.Duration
import kotlin.math.pow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BiliStubServer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var bili: BiliStubServer
    private val app get() = MelsanixApp.instance
    private val queue = listOf("夏夜晚风", "海边的信", "蝉鸣与单车").mapIndexed { i, title ->
        Track("BV1Ab4y1C7d${i + 1}", title, "林七音乐", bvid = "BV1Ab4y1C7d${i + 1}")
    }

    @Before
    fun start() {
        bili = BiliStubServer().start().install()
    }

    /** Playback stopped, so the rule's closing wait for idle does not run along with a looping queue. */
    @After
    fun stop() {
        app.playerEngine.player.stop()
        bili.close()
    }

    private fun model() = ViewModelProvider(rule.activity, AppViewModel.factory())[AppViewModel::class.java]

    /** Lets the main looper and the player run until [ok] holds (ExoPlayer moves on with idleFor, not idle). */
    private fun runUntil(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!ok() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        assertTrue(ok())
    }

    // Under Robolectric a stub track (3 s) plays out within a few hundred ms of looper time; SINGLE keeps it current.
    private fun AppViewModel.playingNow(id: String) = playback.value.let { it.current?.id == id && it.isPlaying }

    /** Pauses for good: a track that ends just then starts again (or its next one does), and is paused in turn once it plays. */
    private fun AppViewModel.pauseNow() = runUntil { !app.playerEngine.player.playWhenReady.also { if (it) togglePlay() } && !playback.value.isLoading }

    @Test
    fun playsAQueueWithTheMiniPlayerModesSeekSpeedAndSavedPosition() {
        val vm = model()
        val (a, b) = queue
        vm.cyclePlayMode()
        vm.cyclePlayMode()
        assertEquals(PlayModeLabel.SINGLE, vm.playMode.value)
        vm.playTrack(a, queue, false)
        runUntil { vm.playingNow(a.id) }
        // The mini player is tapped while paused: compose's idle wait lets looper time run, and with it the player.
        vm.pauseNow()
        rule.onNodeWithText(a.title).assertIsDisplayed()
        rule.onNodeWithContentDescription("播放").performClick()
        runUntil { vm.playingNow(a.id) }
        vm.togglePlay()
        rule.onNodeWithContentDescription("下一首").performClick()
        runUntil { vm.playingNow(b.id) }
        vm.togglePlay()
        rule.onNodeWithContentDescription("上一首").performClick()
        runUntil { vm.playingNow(a.id) }
        vm.togglePlay()
        vm.seek(2000)
        assertEquals(2000L, vm.playback.value.positionMs)
        vm.seekRelative(-1.5f)
        assertEquals(500L, app.playerEngine.player.currentPosition)
        vm.setPlaybackSpeed(1.5f)
        assertEquals(1.5f, vm.currentPlaybackSpeed())
        vm.next()
        runUntil { runBlocking { app.recent.position(a.id) == 500L && app.recent.tracks().map { it.id } == listOf(a.id, b.id) } }
        // ensureService started the media session service, whose notification channel carries the app's strings.
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        assertEquals("播放控制", NotificationManagerCompat.from(app).getNotificationChannelCompat(PlaybackService.CHANNEL_ID)?.name)
        service.destroy()
    }

    @Test
    fun soundEffectGoesOntoThePlayersAudioSession() {
        val vm = model()
        val engine = app.playerEngine
        vm.setSoundFx(SoundFx.BASS)
        runUntil { engine.effect is BassBoost }
        assertEquals(800.toShort(), (engine.effect as BassBoost).roundedStrength)
        vm.cycleSoundFx()
        runUntil { engine.effect is Equalizer }
        // The five bands of the equalizer: the two of the voice's range are raised.
        val eq = engine.effect as Equalizer
        assertEquals(listOf<Short>(0, 0, 600, 600, 0), (0 until eq.numberOfBands).map { eq.getBandLevel(it.toShort()) })
        vm.cycleSoundFx()
        runUntil { engine.effect is Virtualizer }
        val surround = engine.effect as Virtualizer
        assertTrue(surround.enabled && surround.roundedStrength == 800.toShort())
        vm.cycleSoundFx()
        runUntil { engine.effect == null }
        // 原声: the virtualizer is released.
        assertThrows(IllegalStateException::class.java) { surround.enabled }
    }

    @Test
    fun levellingTurnsThePlayUrlLoudnessIntoGain() {
        val vm = model()
        val (a, b) = queue
        vm.setReplayGainMode(ReplayGainMode.TRACK)
        runUntil { vm.playerSettings.value.replayGainMode == ReplayGainMode.TRACK }
        vm._playMode.value = PlayModeLabel.SINGLE
        // The stub's a (its samples' level) is louder than the target: a cut of the player's volume.
        vm.playTrack(a, queue, false)
        runUntil { vm.playingNow(a.id) }
        val cut = vm.playback.value.current!!.levelGainDb
        assertTrue(cut < 0f && app.playerEngine.boost?.enabled != true)
        assertEquals(10f.pow(cut / 20f), app.playerEngine.player.volume, 0.001f)
        // b is under the target: a raise on the LoudnessEnhancer.
        vm.playTrack(b, queue, false)
        runUntil { vm.playingNow(b.id) }
        val raise = vm.playback.value.current!!.levelGainDb
        assertTrue(raise > 0f && app.playerEngine.boost!!.enabled && app.playerEngine.player.volume == 1f)
        assertEquals((raise * 100).toInt().toFloat(), app.playerEngine.boost!!.targetGain)
        // A download keeps a's figure: played from the file, with the stub gone, it is cut as before.
        vm.downloadTrack(a)
        runUntil { vm.cacheManager.value.tracks.any { it.track.id == a.id } }
        bili.close()
        vm.playTrack(a, queue, false)
        runUntil { vm.playingNow(a.id) }
        assertEquals(10f.pow(cut / 20f), app.playerEngine.player.volume, 0.001f)
        vm.setReplayGainMode(ReplayGainMode.OFF)
        runUntil { app.playerEngine.player.volume == 1f }
    }

    @Test
    fun aQueueRowDownloadsItsTrack() {
        val vm = model()
        vm._queueTracks.value = queue
        vm._playback.value = PlaybackState(current = queue[0], queue = queue)
        rule.onNodeWithText("正在播放").performClick()
        rule.onNodeWithContentDescription("播放队列").performClick()
        rule.onAllNodesWithContentDescription("下载")[2].performClick()
        runUntil { vm.cacheManager.value.tracks.any { it.track.id == queue[2].id } }
        assertEquals("已缓存：${queue[2].title}", vm.toast.value)
        vm.removeCachedTrack(queue[2].id)
        runUntil { vm.cacheManager.value.tracks.none { it.track.id == queue[2].id } }
    }

    @Test
    fun autoplayOffLeavesTheEndedTrackPausedAtItsStart() {
        val vm = model()
        val player = app.playerEngine.player
        vm.toggleAutoplay()
        runUntil { !vm.playerSettings.value.autoplay }
        vm.playTrack(queue[0], queue, false)
        // It plays to its end and stops there, paused at its start: the next one does not start, and none waits in the player.
        runUntil { player.playbackState == Player.STATE_READY && !player.playWhenReady }
        assertEquals(listOf(queue[0].id, queue[0].id), listOf(vm.playback.value.current?.id, app.playerEngine.current?.id))
        assertEquals(listOf(1, 0), listOf(player.mediaItemCount, player.currentPosition.toInt()))
        // The settings' store outlives a test here: the next test starts with the default again.
        vm.toggleAutoplay()
        runUntil { vm.playerSettings.value.autoplay }
    }

    @Test
    fun gaplessHandsTheNextTrackToThePlayerBeforeTheEnd() {
        val vm = model()
        val player = app.playerEngine.player
        val ids = queue.map { it.id }
        // The player goes on by itself only to an item handed to it before the end; the view model's current track (the
        // mini player's) is then the player's, and it is the queue's next one.
        val moves = mutableListOf<String?>()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) moves += vm.playback.value.current?.id?.takeIf { it == mediaItem?.mediaId }
            }
        })
        vm.playTrack(queue[0], queue, false)
        runUntil { vm.playback.value.isPlaying }
        // Paused, the current track cannot end before the next one is resolved and handed to the player.
        vm.pauseNow()
        runUntil { player.mediaItemCount == 2 }
        vm.togglePlay()
        runUntil { moves.isNotEmpty() }
        assertTrue(moves[0] in ids)
        // The track the player moved to counts as a play start for the feed, as one started by hand does.
        assertTrue(vm.sessionEvents.any { it.trackId == moves[0] && it.type == RecommendationEventType.PLAY_START })
        assertEquals(queue, vm.queueTracks.value)
        vm.pauseNow()
        runUntil { player.mediaItemCount == 2 }
        vm.setGaplessEnabled(false)
        runUntil { player.mediaItemCount == 1 }
        vm.setGaplessEnabled(true)
        runUntil { vm.playerSettings.value.gaplessEnabled }
    }

    @Test
    fun sleepTimerCountsDownAndPausesKeepingTheCustomMinutes() {
        val vm = model()
        vm.playTrack(queue[0], queue, false)
        runUntil { vm.playback.value.isPlaying }
        vm.startSleepTimer(7)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(4L, (vm.sleepRemainingMs.value + 999) / 60_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        runUntil { !vm.playback.value.isPlaying && vm.sleepRemainingMs.value == 0L }
        assertEquals("定时结束，已暂停播放", vm.toast.value)
        vm.startSleepTimer(30)
        assertEquals(listOf(30, 7), listOf(vm.sleepSelectedMinutes.value, vm.sleepCustomMinutes.value))
    }

    @Test
    fun chosenQualityGoesIntoTheNextPlayUrl() {
        val vm = model()
        vm.setAudioQuality(AudioQuality.LOW)
        vm.playTrack(queue[0], queue, false)
        runUntil { vm.playback.value.current?.streamUrl?.endsWith("qn=30216") == true }
        assertEquals(AudioQuality.LOW, runBlocking { app.playerPrefs.flow.first().quality })
    }

    @Test
    fun cachesTracksPlaysThemOfflineAndClearsTheCaches() {
        val vm = model()
        val (a, b) = queue
        vm.playTrack(a, listOf(a), false)
        runUntil { vm.playingNow(a.id) }
        // Paused, so the looping track does not stream into the cache while it is cleared.
        vm.pauseNow()
        vm.cacheCurrentTrack()
        vm.downloadTrack(b)
        runUntil { vm.cacheManager.value.tracks.size == 2 }
        assertTrue(vm.cacheManager.value.offlineBytes > 0 && vm.cacheManager.value.streamBytes > 0)
        vm.clearStreamCacheOnly()
        runUntil { vm.cacheManager.value.streamBytes == 0L }
        vm.removeCachedTrack(a.id)
        runUntil { vm.cacheManager.value.tracks.map { it.track.id } == listOf(b.id) }
        bili.close()
        vm.playTrack(b, listOf(b), true)
        runUntil { vm.playingNow(b.id) }
        vm.clearOfflineCacheOnly()
        runUntil { vm.cacheManager.value.tracks.isEmpty() && vm.cacheManager.value.offlineBytes == 0L }
    }
}
