/*
 * Searches videos for a keyword and turns hits from music categories into Track objects. The
 * trimmed query goes to the typed search endpoint with a search-page referer. Results are filtered
 * by category id and capped in number, then passed through TrackFilters.preferMusicish before the
 * list is cut to limit.
 */
package com.melsanix.mobile.data

import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.domain.TrackFilters
import java.net.URLEncoder
import org.json.JSONArray

suspend fun BilibiliApi.searchMusic(keyword: String, limit: Int, page: Int = 1): List<Track> {
    val query = keyword.trim()
    // A blank keyword returns an empty list without sending any request.
    if (query.isEmpty()) return emptyList()
    val cookie = mergedCookie()
    val encoded = URLEncoder.encode(query, "UTF-8")
    // Page is clamped to 1..50 and page size to 4..30, so limit 2 requests 4 results and limit 50
    // requests 30.
    val search = getJson(
        "https://api.bilibili.com/x/web-interface/search/type?search_type=video&keyword=$encoded&tids=3&page=${page.coerceIn(1, 50)}&page_size=${limit.coerceIn(4, 30)}&order=totalrank",
        cookie,
        "https://search.bilibili.com/all?keyword=$encoded",
    )
    val result = search.optJSONObject("data")?.optJSONArray("result") ?: JSONArray()
    val songs = mutableListOf<Track>()
    for (index in 0 until result.length()) {
        // Up to twice limit candidates are collected for the later filtering. Because page size is
        // capped at 30, any limit above 15 never reaches this cap.
        if (songs.size >= limit * 2) break
        val item = result.optJSONObject(index) ?: continue
        val bvid = item.optString("bvid", "")
        if (bvid.isBlank()) continue
        // Falls back to tid, and to 0 when neither key exists.
        val typeid = item.optInt("typeid", item.optInt("tid", 0))
        // Results without a category id are kept; otherwise only music categories pass.
        if (typeid <= 0 || BilibiliApi.MUSIC_TID_SET.contains(typeid)) {
            songs.add(
                Track(
                    id = bvid,
                    title = BilibiliApi.stripHtml(item.optString("title", bvid)),
                    artist = item.optString("author", "Bilibili"),
                    album = "音乐搜索",
                    coverUrl = BilibiliApi.normalizeUrl(item.optString("pic", "")),
                    durationMs = BilibiliApi.parseDurationToMs(item.optString("duration", "")),
                    source = MusicSourceType.BILIBILI,
                    ownerMid = item.opt("mid")?.toString().takeIf { it != "null" }.orEmpty(),
                    bvid = bvid,
                    aid = item.opt("aid")?.toString().takeIf { it != "null" }.orEmpty(),
                    typeid = typeid,
                    typename = BilibiliApi.stripHtml(item.optString("typename", "")),
                    tags = parseTags(item),
                ),
            )
        }
    }
    return TrackFilters.preferMusicish(songs, 10).take(limit)
}
