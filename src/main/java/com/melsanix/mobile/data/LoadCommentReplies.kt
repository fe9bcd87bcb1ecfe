/*
 * Fetches one page of replies under a root comment and parses each with parseOneComment. Ids are
 * reduced to allowed characters and paging values are clamped before the request. Every failure
 * comes back as an empty CommentPage with a message instead of an exception.
 */
package com.melsanix.mobile.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Suppress("NestedBlockDepth")
suspend fun BilibiliApi.listCommentReplies(
    aid: String,
    rootRpid: String,
    pageSize: Int,
    page: Int,
): BilibiliApi.CommentPage = withContext(Dispatchers.IO) {
    val oid = aid.filter { it.isDigit() }
    // rpid 只保留字母和数字字符
    val rootId = rootRpid.filter { it.isLetterOrDigit() }
    if (oid.isBlank() || rootId.isBlank()) {
        return@withContext BilibiliApi.CommentPage(emptyList(), false, "缺少 aid/rpid")
    }
    val cookie = mergedCookieWithSystem()
    // Page size is clamped to 10..49, so 5 sends ps=10 and 100 sends ps=49; pages below 1 become
    // 1.
    val ps = pageSize.coerceIn(10, 49)
    val pn = page.coerceAtLeast(1)
    val url = "https://api.bilibili.com/x/v2/reply/reply?type=1&oid=$oid&root=$rootId&ps=$ps&pn=$pn"
    val root =
        runCatching { getJson(url, cookie, "https://www.bilibili.com/video/") }.getOrNull()
            ?: return@withContext BilibiliApi.CommentPage(emptyList(), false, "网络错误")
    val code = root.optInt("code", -1)
    if (code != 0) {
        return@withContext BilibiliApi.CommentPage(
            emptyList(),
            false,
            root.optString("message", "回复加载失败 code=$code"),
        )
    }
    val data = root.optJSONObject("data") ?: return@withContext BilibiliApi.CommentPage(emptyList(), false, "空数据")
    val repliesArr = data.optJSONArray("replies") ?: JSONArray()
    val list = mutableListOf<BilibiliApi.Comment>()
    for (i in 0 until repliesArr.length()) {
        val obj = repliesArr.optJSONObject(i) ?: continue
        // Entries that are not objects, or that parseOneComment turns into null, are skipped.
        parseOneComment(obj, false)?.let { list.add(it) }
    }
    val pageInfo = data.optJSONObject("page")
    val total = if (pageInfo != null) pageInfo.optInt("count", 0) else 0
    // With a known total, more remains while ps*pn is below it: ps=20, pn=3 and total=55 give
    // 60<55, so false. With no count, a full page counts as a sign of more.
    val hasMore = if (total > 0) ps * pn < total else list.size >= ps
    BilibiliApi.CommentPage(list, hasMore, null, pn + 1, 0L, total, false)
}
