package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.playerPrefsStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_player_prefs")

/** qn is the Bilibili audio stream id asked for when resolving a play URL. */
enum class AudioQuality(val label: String, val qn: Int) {
    LOW("流畅 64K", 30216),
    STANDARD("标准 132K", 30232),
    HIGH("高品质 192K", 30280),
}

enum class VideoGestureMode(val label: String, val subtitle: String) {
    BILIBILI("B站模式", "下半屏长按 2 倍速，双击点赞"),
    DOUYIN("抖音模式", "全屏时上滑下一个、下滑上一个，双击点赞"),
}

enum class SoundFx(val label: String) {
    OFF("原声"),
    BASS("低音增强"),
    VOCAL("人声增强"),
    SURROUND("环绕"),
}

enum class NetworkIntensity(val label: String) {
    SAVER("省流"),
    BALANCED("均衡"),
    AGGRESSIVE("畅快"),
}

enum class ReplayGainMode(val label: String) {
    OFF("关闭"),
    TRACK("按单曲"),
    ALBUM("按专辑"),
}

/** quality is the streaming quality; downloadQuality is used when caching. */
data class PlayerSettings(
    val quality: AudioQuality = AudioQuality.STANDARD,
    val gestureMode: VideoGestureMode = VideoGestureMode.BILIBILI,
    val videoMode: Boolean = false,
    val soundFx: SoundFx = SoundFx.OFF,
    val networkIntensity: NetworkIntensity = NetworkIntensity.BALANCED,
    val downloadQuality: AudioQuality = AudioQuality.HIGH,
    val gaplessEnabled: Boolean = true,
    val replayGainMode: ReplayGainMode = ReplayGainMode.OFF,
    val autoplay: Boolean = true,
    val autoCache: Boolean = false,
    val gameLiteMode: Boolean = false,
    val gameMixAudio: Boolean = false,
    // The feed keeps to music (FeedContext.musicOnly); the gain in dB added to the audio; the tree Uri of the
    // local music folder picked in the settings.
    val musicOnly: Boolean = false,
    val volumeBoostDb: Float = 0f,
    val localFolderUri: String? = null,
)

/** Playback preferences and, per gesture mode, whether its guide has been shown. */
class PlayerPrefs(private val context: Context) {

    private val qualityKey = stringPreferencesKey("quality")
    private val gestureKey = stringPreferencesKey("gesture_mode")
    private val videoModeKey = booleanPreferencesKey("video_mode")
    private val soundFxKey = stringPreferencesKey("sound_fx")
    private val networkKey = stringPreferencesKey("network_intensity")
    private val downloadQualityKey = stringPreferencesKey("download_quality")
    private val replayGainKey = stringPreferencesKey("replay_gain")
    private val gaplessKey = booleanPreferencesKey("gapless")
    private val autoplayKey = booleanPreferencesKey("autoplay")
    private val autoCacheKey = booleanPreferencesKey("auto_cache")
    private val gameLiteKey = booleanPreferencesKey("game_lite_mode")
    private val gameMixKey = booleanPreferencesKey("game_mix_audio")
    private val musicOnlyKey = booleanPreferencesKey("music_only")
    private val volumeBoostKey = floatPreferencesKey("volume_boost_db")
    private val localFolderKey = stringPreferencesKey("local_folder")

    val flow: Flow<PlayerSettings> = context.playerPrefsStore.data.map { p ->
        val d = PlayerSettings()
        PlayerSettings(
            quality = AudioQuality.entries.firstOrNull { it.name == p[qualityKey] } ?: d.quality,
            gestureMode = VideoGestureMode.entries.firstOrNull { it.name == p[gestureKey] } ?: d.gestureMode,
            videoMode = p[videoModeKey] ?: d.videoMode,
            soundFx = SoundFx.entries.firstOrNull { it.name == p[soundFxKey] } ?: d.soundFx,
            networkIntensity = NetworkIntensity.entries.firstOrNull { it.name == p[networkKey] } ?: d.networkIntensity,
            downloadQuality = AudioQuality.entries.firstOrNull { it.name == p[downloadQualityKey] } ?: d.downloadQuality,
            gaplessEnabled = p[gaplessKey] ?: d.gaplessEnabled,
            replayGainMode = ReplayGainMode.entries.firstOrNull { it.name == p[replayGainKey] } ?: d.replayGainMode,
            autoplay = p[autoplayKey] ?: d.autoplay,
            autoCache = p[autoCacheKey] ?: d.autoCache,
            gameLiteMode = p[gameLiteKey] ?: d.gameLiteMode,
            gameMixAudio = p[gameMixKey] ?: d.gameMixAudio,
            musicOnly = p[musicOnlyKey] ?: d.musicOnly,
            volumeBoostDb = p[volumeBoostKey] ?: d.volumeBoostDb,
            localFolderUri = p[localFolderKey],
        )
    }

    suspend fun setQuality(quality: AudioQuality) = put(qualityKey, quality.name)
    suspend fun setGestureMode(mode: VideoGestureMode) = put(gestureKey, mode.name)
    suspend fun setSoundFx(fx: SoundFx) = put(soundFxKey, fx.name)
    suspend fun setNetworkIntensity(intensity: NetworkIntensity) = put(networkKey, intensity.name)

    suspend fun setDownloadQuality(quality: AudioQuality) = put(downloadQualityKey, quality.name)
    suspend fun setReplayGainMode(mode: ReplayGainMode) = put(replayGainKey, mode.name)
    suspend fun setVideoMode(enabled: Boolean) = put(videoModeKey, enabled)
    suspend fun setGaplessEnabled(enabled: Boolean) = put(gaplessKey, enabled)
    suspend fun setAutoplay(enabled: Boolean) = put(autoplayKey, enabled)
    suspend fun setAutoCache(enabled: Boolean) = put(autoCacheKey, enabled)
    suspend fun setGameLiteMode(enabled: Boolean) = put(gameLiteKey, enabled)
    suspend fun setGameMixAudio(enabled: Boolean) = put(gameMixKey, enabled)
    suspend fun setMusicOnly(enabled: Boolean) = put(musicOnlyKey, enabled)
    suspend fun setVolumeBoostDb(db: Float) = put(volumeBoostKey, db)

    suspend fun setLocalFolder(treeUri: String?) {
        context.playerPrefsStore.edit { if (treeUri == null) it.remove(localFolderKey) else it[localFolderKey] = treeUri }
    }

    fun guideSeenForModeFlow(mode: VideoGestureMode): Flow<Boolean> =
        context.playerPrefsStore.data.map { it[guideKey(mode)] ?: false }

    suspend fun setGuideSeenForMode(mode: VideoGestureMode, seen: Boolean) {
        context.playerPrefsStore.edit { it[guideKey(mode)] = seen }
    }

    private fun guideKey(mode: VideoGestureMode) = booleanPreferencesKey("guide_seen_${mode.name}")

    private suspend fun <T> put(key: Preferences.Key<T>, value: T) {
        context.playerPrefsStore.edit { it[key] = value }
    }
}
