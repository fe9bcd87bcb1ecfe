/*
 * Fetches one page of an UP's collections and series and flattens them into one list, seasons
 * first and then series. The page number is raised to at least 1 and the page size is clamped to
 * 1..50. A blank mid or a non-zero response code yields an empty list. Series ids get a "series_"
 * prefix and isSeries set, so they cannot collide with season ids.
 */
package com.melsanix.mobile.data

import org.json.JSONArray

// UP 主合集/系列列表应用层格式化。

internal suspend fun BilibiliApi.upSeasons(mid: String, page: Int, pageSize: Int): List<BilibiliApi.UpSeason> {
    val normalizedMid = mid.filter { it.isDigit() }
    if (normalizedMid.isBlank()) return emptyList()
    val response = getJson(
        "https://api.bilibili.com/x/polymer/web-space/seasons_series_list" +
            "?mid=$normalizedMid&page_num=${page.coerceAtLeast(1)}&page_size=${pageSize.coerceIn(1, 50)}",
        mergedCookie(),
        "https://space.bilibili.com/$normalizedMid"
    )
    if (response.optInt("code", -1) != 0) return emptyList()
    val lists = response
        .optJSONObject("data")
        ?.optJSONObject("items_lists")
    val seasons = lists?.optJSONArray("seasons_list") ?: JSONArray()
    val seriesList = lists?.optJSONArray("series_list") ?: JSONArray()
    val result = mutableListOf<BilibiliApi.UpSeason>()

    for (i in 0 until seasons.length()) {
        // Fields are read from a nested "meta" object when present, otherwise from the entry
        // itself; non-object entries are skipped.
        val item = seasons.optJSONObject(i)?.optJSONObject("meta")
            ?: seasons.optJSONObject(i)
            ?: continue
        val id = item.opt("season_id")?.toString() ?: item.opt("id")?.toString() ?: continue
        // A JSON null id becomes the text "null" through toString, so it is filtered out here
        // along with blank ids.
        if (id == "null" || id.isBlank()) continue
        result += BilibiliApi.UpSeason(
            id = id,
            title = item.optString("name", item.optString("title", "合集")),
            cover = BilibiliApi.normalizeUrl(item.optString("cover", item.optString("pic", ""))) ?: "",
            total = item.optInt("total", item.optInt("ep_count", 0)),
            isSeries = false
        )
    }
    for (i in 0 until seriesList.length()) {
        val item = seriesList.optJSONObject(i)?.optJSONObject("meta")
            ?: seriesList.optJSONObject(i)
            ?: continue
        val id = item.opt("series_id")?.toString() ?: item.opt("id")?.toString() ?: continue
        if (id == "null" || id.isBlank()) continue
        result += BilibiliApi.UpSeason(
            id = "series_$id",
            title = item.optString("name", item.optString("title", "系列")),
            cover = BilibiliApi.normalizeUrl(item.optString("cover", item.optString("pic", ""))) ?: "",
            total = item.optInt("total", 0),
            isSeries = true
        )
    }
    return result
}
