/*
 * Returns the uploader's numeric id and name for a track, answering from ownerMid when it holds
 * digits and otherwise querying the video view endpoint by bvid, falling back to aid.
 */
package com.melsanix.mobile.data

import com.melsanix.mobile.domain.Track
import java.net.URLEncoder

suspend fun BilibiliApi.resolveOwnerMid(track: Track): Pair<String, String> {
    // Non-digit characters are dropped, so "uid 42" gives "42".
    if (track.ownerMid.any { it.isDigit() }) return track.ownerMid.filter { it.isDigit() } to track.artist
    val bvid = track.bvid.ifBlank { BilibiliApi.parseBvid(track.id).orEmpty() }
    if (bvid.isBlank() && track.aid.none { it.isDigit() }) return "" to track.artist
    val cookie = mergedCookie()
    val param = if (bvid.isNotBlank()) "bvid=${URLEncoder.encode(bvid, "UTF-8")}" else "aid=${track.aid.filter { it.isDigit() }}"
    // A failed request yields null, so the result becomes an empty id paired with the track's
    // artist.
    val json = runCatching { getJson("https://api.bilibili.com/x/web-interface/view?$param", cookie) }.getOrNull()
    val owner = json?.optJSONObject("data")?.optJSONObject("owner")
    val mid = owner?.opt("mid")?.toString().takeIf { it != "null" }.orEmpty()
    val uploader = owner?.optString("name", track.artist).orEmpty().ifBlank { track.artist }
    return mid to uploader
}
