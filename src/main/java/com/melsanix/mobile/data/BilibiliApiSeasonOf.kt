package com.melsanix.mobile.data

import com.melsanix.mobile.domain.Track
import java.net.URLEncoder

/**
 * 视频所在合集的全部视频（按合集顺序）：先看 view 的 ugc_season，没有则在 UP 主的合集/系列里找；
 * 不在任何合集中时返回空表。
 */
suspend fun BilibiliApi.seasonTracksOf(bvid: String): List<Track> {
    val view = getJson("https://api.bilibili.com/x/web-interface/view?bvid=${URLEncoder.encode(bvid, "UTF-8")}", mergedCookie())
    val data = view.optJSONObject("data") ?: return emptyList()
    val owner = data.optJSONObject("owner")
    val mid = owner?.opt("mid")?.toString().orEmpty().filter { it.isDigit() }
    val name = owner?.optString("name", "").orEmpty()
    val seasonId = data.optJSONObject("ugc_season")?.opt("id")?.toString()?.filter { it.isDigit() }.orEmpty()
    val ids = if (seasonId.isNotBlank()) listOf(seasonId) else upSeasons(mid, 1, 20).map { it.id }
    for (id in ids) {
        val tracks = mutableListOf<Track>()
        var page = 1
        do {
            val p = seasonArchivesPage(mid, id, page++, 50)
            tracks += p.tracks
        } while (p.hasMore && page <= 20)
        if (tracks.any { it.bvid == bvid }) return tracks.map { it.copy(artist = it.artist.ifBlank { name }) }
    }
    return emptyList()
}
