/*
 * Follows or unfollows a user through relation/modify. It returns null on success, or a message
 * for the user. It needs a SESSDATA login cookie, and bili_jct is sent as csrf.
 */
package com.melsanix.mobile.data

/** 关注 / 取关 UP 主（relation/modify） */
suspend fun BilibiliApi.setFollowUpResult(mid: String, follow: Boolean): String? {
    val midDigits = mid.filter(Char::isDigit)
    if (midDigits.isBlank()) return "无效 mid"
    val cookie = mergedCookieWithSystem()
    if (!cookie.contains("SESSDATA")) return "请先登录 B 站"
    val csrf = extractCookieValue(cookie, "bili_jct")
    if (csrf.isBlank()) return "缺少 bili_jct，请重新登录 B 站"
    // act 1 follows and act 2 unfollows.
    val body = "fid=$midDigits&act=${if (follow) 1 else 2}&re_src=11&csrf=$csrf&spmid=333.999&jsonp=jsonp"
    val root = postForm(
        "https://api.bilibili.com/x/relation/modify",
        body,
        cookie,
        "https://space.bilibili.com/$midDigits"
    )
    val code = root.optInt("code", -1)
    if (code != 0) return root.optString("message", "操作失败 code=$code")
    return null
}
