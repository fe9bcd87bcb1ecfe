/*
 * Pages through a favourites folder's resource list using the login cookie, and collects the
 * numeric ids of entries that isInvalidFavJson flags. The ids keep first-seen order and have no
 * duplicates. Paging stops at the page cap, at an empty or missing page, or when the server
 * reports no more pages.
 */
package com.melsanix.mobile.data

import java.net.URLEncoder

/** 遍历收藏夹列出失效 aid（每页 20 条） */
internal suspend fun BilibiliApi.listInvalidFavAids(
    mediaId: String,
    maxApiPages: Int = MAX_INVALID_LIST_SCAN_PAGES,
): List<String> {
    val id = mediaId.trim()
    if (id.isBlank()) return emptyList()
    // Falls back to mergedCookie when the system-merged cookie is blank; without SESSDATA no
    // request is made and the result is empty.
    var cookie = mergedCookieWithSystem()
    if (cookie.isBlank()) cookie = mergedCookie()
    val hasSess = cookie.contains("SESSDATA")
    if (!hasSess) return emptyList()
    // LinkedHashSet drops ids repeated across pages while keeping page order.
    val out = LinkedHashSet<String>()
    for (pn in 1..maxApiPages) {
        val enc = URLEncoder.encode(id, "UTF-8")
        val listUrl =
            "https://api.bilibili.com/x/v3/fav/resource/list?media_id=$enc&pn=$pn&ps=20&keyword=&order=mtime&type=0&tid=0&platform=web"
        val json = getJson(listUrl, cookie, "https://www.bilibili.com")
        val data = json.optJSONObject("data") ?: break
        val medias = data.optJSONArray("medias") ?: break
        if (medias.length() == 0) break
        for (i in 0 until medias.length()) {
            val m = medias.optJSONObject(i) ?: continue
            if (isInvalidFavJson(m)) {
                // Keeps only the digits of "id", falling back to "aid" when none remain; e.g.
                // "av123" yields "123".
                val aid = m.opt("id")?.toString()?.filter { it.isDigit() }.orEmpty()
                    .ifBlank { m.opt("aid")?.toString()?.filter { it.isDigit() }.orEmpty() }
                if (aid.isNotBlank()) out.add(aid)
            }
        }
        val hasMore = if (data.has("has_more")) {
            data.optBoolean("has_more", false)
        } else {
            // When the response has no has_more flag, a full page of 20 is taken to mean another
            // page may follow.
            medias.length() >= 20
        }
        if (!hasMore) break
    }
    return out.toList()
}
