/*
 * Collects background-music tags for a video. It first reads the video's tag list and keeps
 * entries typed as bgm or left untyped. If a cid is given and fewer than three were found, it then
 * adds the music title from the player info. Each name is split into title and artist by
 * parseBgmTagName, deduplicated by title, and the result is capped at five.
 */
package com.melsanix.mobile.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

suspend fun BilibiliApi.recognizeBgm(bvid: String, cid: String): List<BilibiliApi.BgmTag> {
    // An unparseable bvid yields an empty list before any request is made.
    val resolvedBvid = BilibiliApi.parseBvid(bvid) ?: return emptyList()
    val cookie = mergedCookie()
    // Keyed by title, or by the raw name when the title is blank; insertion order puts the detail
    // tags first and the player entry last.
    val unique = linkedMapOf<String, BilibiliApi.BgmTag>()
    val resolvedCid = cid
    val query = buildString {
        append("bvid=")
        append(URLEncoder.encode(resolvedBvid, "UTF-8"))
        if (resolvedCid.isNotBlank()) {
            append("&cid=")
            append(URLEncoder.encode(resolvedCid, "UTF-8"))
        }
    }
    // Any failure of this request becomes null, so the player fallback below can still run.
    val detail = runCatching {
        getJson(
            url = "https://api.bilibili.com/x/web-interface/view/detail/tag?$query",
            cookie = cookie,
            referer = "https://www.bilibili.com/video/$resolvedBvid",
        )
    }.getOrNull()
    if (detail != null && detail.optInt("code", -1) == 0) {
        // data may be the array itself or an object holding it under tags, data or list; anything
        // else gives an empty array.
        val tags = when (val raw = detail.opt("data")) {
            is JSONArray -> raw
            is JSONObject -> raw.optJSONArray("tags")
                ?: raw.optJSONArray("data")
                ?: raw.optJSONArray("list")
                ?: JSONArray()
            else -> JSONArray()
        }
        for (i in 0 until tags.length()) {
            val entry = tags.optJSONObject(i) ?: continue
            val type = entry.optString("tag_type", "")
            // A missing or blank tag_type is accepted; only a non-blank type other than bgm is
            // skipped.
            if (type.isNotBlank() && type != "bgm") continue
            val rawTag = BilibiliApi.stripHtml(entry.optString("tag_name", "")).trim()
            if (rawTag.isBlank()) continue
            val (title, artist) = parseBgmTagName(rawTag)
            val searchKey = title.ifBlank { rawTag }
            // The first entry for a key wins and later duplicates are dropped.
            if (searchKey.isBlank() || unique.containsKey(searchKey)) continue
            unique[searchKey] = BilibiliApi.BgmTag(
                rawName = rawTag,
                musicId = entry.optString("music_id", ""),
                title = title,
                artist = artist,
            )
        }
    }

    // With three or more tags already found, or with no cid, this second request is skipped.
    if (cid.isNotBlank() && unique.size < 3) {
        val playerInfo = runCatching {
            getJson(
                url = "https://api.bilibili.com/x/web-interface/player/v2?bvid=$resolvedBvid&cid=${URLEncoder.encode(cid, "UTF-8")}",
                cookie = cookie,
                referer = "https://www.bilibili.com/video/$resolvedBvid",
            )
        }.getOrNull()?.optJSONObject("data")?.optJSONObject("bgm_info")
        val musicTitle = BilibiliApi.stripHtml(playerInfo?.optString("music_title", "") ?: "").trim()
        if (musicTitle.isNotBlank()) {
            val (title, artist) = parseBgmTagName(musicTitle)
            val searchKey = title.ifBlank { musicTitle }
            if (searchKey.isNotBlank() && !unique.containsKey(searchKey)) {
                unique[searchKey] = BilibiliApi.BgmTag(
                    rawName = musicTitle,
                    musicId = playerInfo?.optString("music_id", "") ?: "",
                    title = title,
                    artist = artist,
                )
            }
        }
    }

    // Example: four detail tags plus one player title give five, while six detail tags are cut to
    // five.
    return unique.values.toList().take(5)
}
