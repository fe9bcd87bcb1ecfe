/*
 * Fetches videos related to a bvid and turns each entry with a non-blank bvid into a Track,
 * stopping once limit tracks are built. The request is not wrapped in runCatching, so an exception
 * thrown by getJson reaches the caller. A non-zero code or a missing data array gives an empty
 * list.
 */
package com.melsanix.mobile.data

import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track
import java.net.URLEncoder

suspend fun BilibiliApi.relatedTracks(bvid: String, limit: Int): List<Track> {
    if (bvid.isBlank()) return emptyList()
    val cookie = mergedCookie()
    val root = getJson(
        url = "https://api.bilibili.com/x/web-interface/archive/related?bvid=${URLEncoder.encode(bvid, "UTF-8")}",
        cookie = cookie,
    )
    if (root.optInt("code", -1) != 0) return emptyList()
    val data = root.optJSONArray("data") ?: return emptyList()
    return buildList {
        for (i in 0 until data.length()) {
            // A limit of zero or less returns an empty list.
            if (size >= limit) break
            val item = data.optJSONObject(i) ?: continue
            val id = item.optString("bvid", "")
            if (id.isBlank()) continue
            // duration is in seconds, so 245 becomes 245000 ms. An aid or owner mid that is JSON
            // null stringifies to "null" and is replaced by an empty string. typeid tries tid,
            // then typeid, then 0.
            add(
                Track(
                    id = id,
                    title = BilibiliApi.stripHtml(item.optString("title", id)),
                    artist = item.optJSONObject("owner")?.optString("name", "Bilibili") ?: "Bilibili",
                    album = "相关推荐",
                    coverUrl = BilibiliApi.normalizeUrl(item.optString("pic", "")),
                    durationMs = item.optLong("duration", 0L) * 1000L,
                    source = MusicSourceType.BILIBILI,
                    bvid = id,
                    aid = item.opt("aid")?.toString()?.takeIf { it != "null" } ?: "",
                    ownerMid = item.optJSONObject("owner")?.opt("mid")?.toString()?.takeIf { it != "null" } ?: "",
                    typeid = item.optInt("tid", item.optInt("typeid", 0)),
                    typename = BilibiliApi.stripHtml(item.optString("tname", item.optString("typename", ""))),
                    tags = parseTags(item),
                ),
            )
        }
    }
}
