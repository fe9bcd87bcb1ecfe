/*
 * Builds an UP profile for a numeric mid by combining up to four requests that share one cookie
 * and the space page as referer. The card endpoint fills most fields. Relation stats then override
 * follower counts, a follow-status check runs only when the cookie holds SESSDATA, and account
 * info backfills name, face and sign only while name or face is still blank. Each request failure
 * is caught by runCatching, so later sources can still fill the gaps.
 */
package com.melsanix.mobile.data

import org.json.JSONObject

// UP 主资料端点成员。

internal suspend fun BilibiliApi.upProfile(mid: String): BilibiliApi.UpProfile? {
    // Non-digit characters are dropped, so "UID:123" becomes "123"; an input with no digits
    // returns null before any request.
    val normalizedMid = mid.filter { it.isDigit() }
    if (normalizedMid.isBlank()) return null

    val cookie = mergedCookieWithSystem()
    val space = "https://space.bilibili.com/$normalizedMid"

    var name = ""
    var face = ""
    var sign = ""
    var follower = 0L
    var following = 0L
    var likeNum = 0L
    var archiveCount = 0
    var isFollowing = false

    val card = runCatching {
        getJson("https://api.bilibili.com/x/web-interface/card?mid=$normalizedMid&photo=true", cookie, space)
    }.getOrNull()
    if (card != null && card.optInt("code", -1) == 0) {
        val data = card.optJSONObject("data")
        val cardInfo = data?.optJSONObject("card")
        if (cardInfo != null) {
            name = cardInfo.optString("name", "")
            face = BilibiliApi.normalizeUrl(cardInfo.optString("face", "")) ?: ""
            sign = cardInfo.optString("sign", "")
            // A zero or missing follower count in data falls back to the card's fans field.
            follower = data.jsonLong("follower").takeIf { it > 0 } ?: cardInfo.jsonLong("fans")
            following = cardInfo.jsonLong("attention").takeIf { it > 0 } ?: cardInfo.jsonLong("friend")
            likeNum = data.jsonLong("like_num")
            archiveCount = data?.optInt("archive_count", 0) ?: 0
            isFollowing = data?.optBoolean("following", false) == true
        }
    }

    val stat = runCatching {
        getJson("https://api.bilibili.com/x/relation/stat?vmid=$normalizedMid", cookie, space)
    }.getOrNull()
    if (stat != null && stat.optInt("code", -1) == 0) {
        val data = stat.optJSONObject("data")
        val statFollower = data.jsonLong("follower")
        val statFollowing = data.jsonLong("following")
        // Only positive stat values replace the card counts, so a zero from this endpoint keeps
        // whatever the card gave.
        if (statFollower > 0) follower = statFollower
        if (statFollowing > 0) following = statFollowing
    }

    if (cookie.contains("SESSDATA")) {
        runCatching { isFollowingUp(normalizedMid) }.getOrNull()?.let { isFollowing = it }
    }

    // Sign alone never triggers this request; it is only backfilled when name or face was missing.
    if (name.isBlank() || face.isBlank()) {
        val acc = runCatching {
            getJson("https://api.bilibili.com/x/space/acc/info?mid=$normalizedMid", cookie, space)
        }.getOrNull()
        if (acc != null && acc.optInt("code", -1) == 0) {
            val data = acc.optJSONObject("data")
            if (name.isBlank()) name = data?.optString("name", "") ?: ""
            if (face.isBlank()) face = BilibiliApi.normalizeUrl(data?.optString("face", "")) ?: ""
            if (sign.isBlank()) sign = data?.optString("sign", "") ?: ""
        }
    }

    // Returns null only when no source supplied a name, face, followers or archives; otherwise a
    // blank name is shown as "UP主".
    if (name.isBlank() && face.isBlank() && follower == 0L && archiveCount == 0) return null
    return BilibiliApi.UpProfile(
        mid = normalizedMid,
        name = name.ifBlank { "UP主" },
        face = face,
        sign = sign,
        follower = follower,
        following = following,
        likeNum = likeNum,
        archiveCount = archiveCount,
        isFollowing = isFollowing
    )
}

private fun JSONObject?.jsonLong(key: String): Long {
    if (this == null) return 0L
    val value = opt(key) ?: return 0L
    // Numbers are truncated to Long and other values are parsed as text, so "1200" gives 1200
    // while "1.2万" gives 0.
    return when (value) {
        is Number -> value.toLong()
        else -> value.toString().toLongOrNull() ?: 0L
    }
}
