/*
 * Looks up a user's avatar URL by numeric mid and returns a cached non-blank value before querying
 * the card endpoint.
 */
package com.melsanix.mobile.data

suspend fun BilibiliApi.resolveOwnerFace(mid: String): String {
    // Non-digits are dropped, so "uid:123" becomes "123".
    val key = mid.filter { it.isDigit() }
    if (key.isBlank()) return ""
    ownerFaceCache[key]?.takeIf { it.isNotBlank() }?.let { return it }

    val cookie = mergedCookie()
    val root = runCatching {
        getJson(
            url = "https://api.bilibili.com/x/web-interface/card?mid=$key&photo=true",
            cookie = cookie,
            referer = "https://space.bilibili.com/$key",
        )
    }.getOrNull()
    val face = BilibiliApi.normalizeUrl(root?.optJSONObject("data")?.optJSONObject("card")?.optString("face", "") ?: "").orEmpty()
    // Only non-blank faces are cached, so a failed lookup is retried on the next call.
    if (face.isNotBlank()) ownerFaceCache[key] = face
    return face
}
