/*
 * Likes or unlikes a video comment with a form POST and turns each failure into a message for the
 * user.
 */
package com.melsanix.mobile.data

/** 给视频评论（type=1）点赞或取消点赞（reply/action）；返回 null 为成功，否则是给用户的提示。 */
internal suspend fun BilibiliApi.likeComment(aid: String, rpid: Long, like: Boolean): String? {
    // Only the digits of aid are kept, so av170001 becomes 170001; an aid with no digits fails the
    // check below.
    val oid = aid.filter { it.isDigit() }
    if (oid.isBlank() || rpid <= 0L) return "缺少评论 id"
    val cookie = mergedCookieWithSystem()
    if (!cookie.contains("SESSDATA")) return "请先登录 B 站"
    val csrf = extractCookieValue(cookie, "bili_jct")
    if (csrf.isBlank()) return "缺少 bili_jct，请重新登录 B 站"
    // action 1 likes and 0 takes the like back; csrf carries the bili_jct cookie value.
    val body = "type=1&oid=$oid&rpid=$rpid&action=${if (like) 1 else 0}&csrf=$csrf"
    val root = postForm("https://api.bilibili.com/x/v2/reply/action", body, cookie, "https://www.bilibili.com/video/")
    val code = root.optInt("code", -1)
    if (code != 0) return root.optString("message", "操作失败 code=$code")
    return null
}
