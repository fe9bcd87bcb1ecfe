/*
 * Posts a reply on a video (type=1) as a form body, using the bili_jct cookie as the csrf token.
 * It returns null on success, or an error message string for the caller to show.
 */
package com.melsanix.mobile.data

import java.net.URLEncoder

/** 发表视频评论（type=1）。root/parent 传主评论时为空或 0。 */
internal suspend fun BilibiliApi.postComment(
    message: String,
    aid: String,
    root: String,
    parent: String,
): String? {
    val msg = message.trim()
    // Non-digits are stripped from every id; a blank root or parent becomes "0", which marks a
    // top-level comment.
    val oid = aid.filter { it.isDigit() }
    if (oid.isBlank() || msg.isEmpty()) return "内容为空"
    val cookie = mergedCookieWithSystem()
    if (!cookie.contains("SESSDATA")) return "请先登录 B 站（未检测到 SESSDATA）"
    val csrf = extractCookieValue(cookie, "bili_jct")
    if (csrf.isBlank()) return "缺少 bili_jct，请到「我的」重新登录 B 站"
    val rootId = root.filter { it.isDigit() }.ifBlank { "0" }
    val parentId = parent.filter { it.isDigit() }.ifBlank { "0" }
    val postBody = buildString {
        append("type=1")
        append("&oid=$oid")
        append("&message=").append(URLEncoder.encode(msg, "UTF-8"))
        append("&root=$rootId")
        append("&parent=$parentId")
        append("&plat=1")
        append("&csrf=").append(URLEncoder.encode(csrf, "UTF-8"))
    }
    val resp = postForm(
        "https://api.bilibili.com/x/v2/reply/add",
        postBody,
        cookie,
        "https://www.bilibili.com",
    )
    val code = resp.optInt("code", -1)
    // Any non-zero code returns the server message, or a fallback that includes the code; a
    // missing code counts as -1.
    if (code != 0) return resp.optString("message", "发送失败 code=$code")
    return null
}
