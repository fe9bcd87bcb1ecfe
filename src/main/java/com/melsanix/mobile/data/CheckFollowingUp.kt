/*
 * Checks whether the logged-in account follows a given user id through the relation endpoint.
 * Every failure path (no digits, no SESSDATA, request error, nonzero code, missing data) returns
 * false instead of throwing.
 */
package com.melsanix.mobile.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("NestedBlockDepth")
suspend fun BilibiliApi.isFollowingUp(mid: String): Boolean = withContext(Dispatchers.IO) {
    val clean = mid.filter { it.isDigit() }
    if (clean.isBlank()) return@withContext false
    val cookie = mergedCookieWithSystem()
    // A cookie without SESSDATA returns false before any request is made.
    if (!cookie.contains("SESSDATA")) return@withContext false
    val root =
        runCatching {
            getJson(
                "https://api.bilibili.com/x/relation?fid=$clean",
                cookie,
                "https://space.bilibili.com/$clean",
            )
        }.getOrNull() ?: return@withContext false
    if (root.optInt("code", -1) != 0) return@withContext false
    val data = root.optJSONObject("data") ?: return@withContext false
    val attr = data.optInt("attribute", 0)
    // Only attribute values 1, 2 and 6 count as following; a missing attribute reads as 0 and
    // gives false.
    attr == 2 || attr == 6 || attr == 1
}
