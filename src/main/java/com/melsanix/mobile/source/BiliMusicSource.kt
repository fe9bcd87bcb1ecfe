/*
 * Serves Bilibili search and favourite folders through the MusicSource interface by delegating to
 * BilibiliApi.
 */
package com.melsanix.mobile.source

import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track

/** Bilibili as a music source: video search, and fav folders as playlists. */
class BiliMusicSource(private val api: BilibiliApi) : MusicSource {
    override val type: MusicSourceType = MusicSourceType.BILIBILI

    override suspend fun search(query: String, limit: Int): List<Track> = api.search(query, limit)

    /**
     * Page 0 or less fetches the whole folder via favTracks; page 1 onward fetches PAGE_SIZE (40)
     * tracks a page.
     */
    override suspend fun playlistTracks(id: String, page: Int): List<Track> =
        if (page <= 0) api.favTracks(mediaId = id) else api.favTracksPage(id, page, PAGE_SIZE).tracks

    private companion object {
        const val PAGE_SIZE = 40
    }
}
