package com.melsanix.mobile.data

import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track
import java.io.IOException

/** 音乐区（rid=3）排行榜，按名次排列。 */
suspend fun BilibiliApi.musicRanking(): List<Track> {
    val root = getJson("https://api.bilibili.com/x/web-interface/ranking/v2?rid=3&type=all", mergedCookie())
    if (root.optInt("code", -1) != 0) throw IOException(root.optString("message", "排行榜加载失败"))
    val list = root.optJSONObject("data")?.optJSONArray("list") ?: return emptyList()
    return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.filter { it.optString("bvid", "").isNotBlank() }.map { item ->
        val id = item.optString("bvid", "")
        val owner = item.optJSONObject("owner")
        Track(
            id = id,
            title = BilibiliApi.stripHtml(item.optString("title", id)),
            artist = owner?.optString("name", "").orEmpty(),
            album = "排行榜",
            coverUrl = BilibiliApi.normalizeUrl(item.optString("pic", "")),
            durationMs = item.optLong("duration", 0L) * 1000L,
            source = MusicSourceType.BILIBILI,
            bvid = id,
            aid = item.opt("aid")?.toString().orEmpty().filter { it.isDigit() },
            cid = item.opt("cid")?.toString().orEmpty().filter { it.isDigit() },
            ownerMid = owner?.opt("mid")?.toString().orEmpty().filter { it.isDigit() },
            ownerFace = BilibiliApi.normalizeUrl(owner?.optString("face", "")).orEmpty(),
            typeid = item.optInt("tid", 0),
            typename = item.optString("tname", ""),
        )
    }
}
