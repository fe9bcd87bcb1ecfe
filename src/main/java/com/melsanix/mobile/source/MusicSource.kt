package com.melsanix.mobile.source

import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track

/** A catalogue the app can search and read playlists from. */
interface MusicSource {
    val type: MusicSourceType

    suspend fun search(query: String, limit: Int): List<Track>

    /** One page of a playlist's tracks; page 0 or less reads the whole playlist. */
    suspend fun playlistTracks(id: String, page: Int): List<Track>
}
