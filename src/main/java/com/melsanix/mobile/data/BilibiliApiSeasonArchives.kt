/*
 * Loads one page of a user's video collection as Track items. A seasonId with the "series_" prefix
 * is read from the series archives endpoint, and any other id from the space seasons list. Both
 * ids are reduced to their digits. Whether more pages exist is worked out from the reported total,
 * or from page fullness when no total is given.
 */
package com.melsanix.mobile.data

import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track
import org.json.JSONArray

/**
 * 解析合集 / 列表视频：x/series（series_ 前缀）或 space 合集（data.archives）。
 */
suspend fun BilibiliApi.seasonArchivesPage(
    mid: String,
    seasonId: String,
    page: Int,
    pageSize: Int
): BilibiliApi.UpVideosPage {
    val midDigits = mid.filter(Char::isDigit)
    val seriesId = seasonId.removePrefix("series_").filter(Char::isDigit)
    // A mid or id with no digits gives an empty page with hasMore false, and no request is made.
    if (midDigits.isBlank() || seriesId.isBlank()) {
        return BilibiliApi.UpVideosPage(emptyList(), false, page)
    }
    val cookie = mergedCookie()
    // The request page is raised to at least 1 and the size is held within 1..50, while the
    // returned page keeps the caller's value.
    val url = if (seasonId.startsWith("series_")) {
        "https://api.bilibili.com/x/series/archives?mid=$midDigits&series_id=$seriesId" +
            "&pn=${page.coerceAtLeast(1)}&ps=${pageSize.coerceIn(1, 50)}"
    } else {
        "https://api.bilibili.com/x/polymer/web-space/seasons_archives_list?mid=$midDigits&season_id=$seriesId" +
            "&page_num=${page.coerceAtLeast(1)}&page_size=${pageSize.coerceIn(1, 50)}"
    }
    val root = getJson(url, cookie, "https://space.bilibili.com/$midDigits")
    if (root.optInt("code", -1) != 0) return BilibiliApi.UpVideosPage(emptyList(), false, page)
    val data = root.optJSONObject("data")
    // Videos are read from "archives", then "aids", and otherwise an empty array is used.
    val arr = data?.optJSONArray("archives")
        ?: data?.optJSONArray("aids")
        ?: JSONArray()
    val out = mutableListOf<Track>()
    for (i in 0 until arr.length()) {
        val a = arr.optJSONObject(i) ?: continue
        val bvid = a.optString("bvid", "")
        if (bvid.isBlank()) continue
        out.add(
            Track(
                id = bvid,
                title = BilibiliApi.stripHtml(a.optString("title", bvid)),
                artist = "",
                album = "合集",
                coverUrl = BilibiliApi.normalizeUrl(a.optString("pic", a.optString("cover", ""))),
                durationMs = 0L,
                source = MusicSourceType.BILIBILI,
                bvid = bvid,
                aid = a.opt("aid")?.toString()?.takeIf { it != "null" } ?: "",
                ownerMid = midDigits
            )
        )
    }
    val pageObj = data?.optJSONObject("page")
    // When data.page exists, its total is used (0 if missing); data.total is read only when that
    // object is absent.
    val total = pageObj?.optInt("total", 0)
        ?: data?.optInt("total", 0)
        ?: 0
    // For example, page 2 of size 20 with total 45 gives 40 < 45, so more exist; page 3 gives 60,
    // so none remain.
    val hasMore = if (total > 0) page * pageSize < total else out.size >= pageSize
    return BilibiliApi.UpVideosPage(out, hasMore, page, total)
}
