/*
 * Serves as the process-wide holder of shared objects: the Application records itself in a static
 * reference when created, and every store, API client and the player engine hangs off it as a lazy
 * property built with this Application as its Context. Each one is built on its first read.
 * Kotlin's default lazy is synchronized, so each is built once even when several threads read it
 * first. Two volatile fields carry per-run settings that other threads read.
 */
package com.melsanix.mobile

import android.app.Application
import com.melsanix.mobile.ai.AiChatHistoryStore
import com.melsanix.mobile.ai.HummingConfigStore
import com.melsanix.mobile.ai.LlmConfigStore
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.ContentProfileStore
import com.melsanix.mobile.data.Diagnostics
import com.melsanix.mobile.data.LikedStore
import com.melsanix.mobile.data.LocalPlaylistStore
import com.melsanix.mobile.data.MusicInterestPoolStore
import com.melsanix.mobile.data.MusicStyleFeedbackStore
import com.melsanix.mobile.data.MusicTasteStore
import com.melsanix.mobile.data.NotInterestedStore
import com.melsanix.mobile.data.PlayerPrefs
import com.melsanix.mobile.data.PlaylistCoverStore
import com.melsanix.mobile.data.RecentStore
import com.melsanix.mobile.data.ThemePrefs
import com.melsanix.mobile.data.TrackCacheStore
import com.melsanix.mobile.data.AudioQuality
import com.melsanix.mobile.playback.PlayerEngine
import com.melsanix.mobile.source.BiliMusicSource
import com.melsanix.mobile.source.SourceRegistry

/** The Application: installs the crash diagnostics and holds the stores and clients the app reads. */
class MelsanixApp : Application() {

    /**
     * Used by the source registry below, so reading sourceRegistry first also builds this client,
     * and both share the same instance.
     */
    val biliApi by lazy { BilibiliApi(this) }
    val sourceRegistry by lazy { SourceRegistry(listOf(BiliMusicSource(biliApi))) }
    val llmConfigStore by lazy { LlmConfigStore(this) }
    val hummingConfigStore by lazy { HummingConfigStore(this) }
    val aiChatHistoryStore by lazy { AiChatHistoryStore(this) }
    val playerPrefs by lazy { PlayerPrefs(this) }
    val localPlaylists by lazy { LocalPlaylistStore(this) }
    val liked by lazy { LikedStore(this) }
    val recent by lazy { RecentStore(this) }
    val playlistCovers by lazy { PlaylistCoverStore(this) }
    val notInterested by lazy { NotInterestedStore(this) }
    val trackCache by lazy { TrackCacheStore(this) }
    val musicTaste by lazy { MusicTasteStore(this) }
    val musicStyleFeedback by lazy { MusicStyleFeedbackStore(this) }
    val musicInterestPool by lazy { MusicInterestPoolStore(this) }
    val contentProfiles by lazy { ContentProfileStore(this) }
    val themePrefs by lazy { ThemePrefs(this) }
    /**
     * Like the stores, this is not built until first read; it lives as long as the Application
     * that holds it.
     */
    val playerEngine by lazy { PlayerEngine(this) }

    /** The audio quality (qn) asked for by the next play URL; follows the quality setting. */
    @Volatile
    var currentQualityQn: Int = AudioQuality.STANDARD.qn

    /** Video mode switched on for this run, before (or beside) the saved setting. */
    @Volatile
    var videoModeEnabled: Boolean = false

    override fun onCreate() {
        super.onCreate()
        // Assigned before Diagnostics.install runs, so anything reached from that install can
        // already read instance.
        instance = this
        Diagnostics.install(this)
    }

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException; only
         * this class can assign it.
         */
        lateinit var instance: MelsanixApp
            private set
    }
}
