/*
 * Loads one page of top-level comments for a video id. Unless preferMain is set, it tries the
 * page-numbered reply endpoint with sort 0 and then sort 2. When both fail or are skipped, it
 * falls back to the cursor-based main endpoint. Both paths run replies through parseReplies and
 * return the next page number, but only the main path returns the server's next cursor. The last
 * CommentPage argument is false for the first path and true for the second.
 */
package com.melsanix.mobile.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Suppress("NestedBlockDepth", "CyclomaticComplexMethod")
suspend fun BilibiliApi.listComments(
    aid: String,
    pageSize: Int,
    page: Int,
    preferMain: Boolean,
    cursorNext: Long,
): BilibiliApi.CommentPage = withContext(Dispatchers.IO) {
    val oid = aid.filter { it.isDigit() }
    if (oid.isBlank()) {
        return@withContext BilibiliApi.CommentPage(emptyList(), false, "缺少 avid，请先成功播放一次")
    }

    val cookie = mergedCookieWithSystem()
    val ps = pageSize.coerceIn(10, 49)
    val origin = "https://www.bilibili.com/video/"

    // —— 方案 A：x/v2/reply（按 sort=0、sort=2 依次尝试）——
    if (!preferMain) {
        // Any failure for one sort (request error, nonzero code, no data) moves on to the next
        // sort. The first success returns at once, and if both fail control falls through to the
        // cursor path.
        for (sort in listOf(0, 2)) {
            val pn = page.coerceAtLeast(1)
            val url = "https://api.bilibili.com/x/v2/reply?type=1&oid=$oid&sort=$sort&nohot=0&ps=$ps&pn=$pn"
            val root =
                runCatching { getJson(url, cookie, origin) }.getOrNull() ?: continue
            val code = root.optInt("code", -1)
            if (code != 0) {
                Log.w("BilibiliApi", "comments reply sort=$sort code=$code ${root.optString("message")}")
                continue
            }
            val data = root.optJSONObject("data") ?: continue
            val replies = data.optJSONArray("replies") ?: JSONArray()
            val parsed = parseReplies(replies)
            val pageInfo = data.optJSONObject("page")
            val total = if (pageInfo != null) pageInfo.optInt("count", 0) else 0
            val acount = if (pageInfo != null) pageInfo.optInt("acount", total) else total
            // The shown total is the larger of count and acount; acount defaults to count when it
            // is absent.
            val displayTotal = maxOf(total, acount)
            val hasMore = if (total > 0) ps * pn < displayTotal else parsed.size >= ps
            return@withContext BilibiliApi.CommentPage(parsed, hasMore, null, pn + 1, 0L, displayTotal, false)
        }
    }

    // —— 方案 B：/x/v2/reply/main（cursor 分页）——
    val nextCursor = if (cursorNext <= 0L) 0L else cursorNext
    val next = nextCursor
    // A cursor of zero or below is sent as next=0.
    val url = "https://api.bilibili.com/x/v2/reply/main?type=1&oid=$oid&mode=3&next=$next&ps=$ps"
    val root =
        runCatching { getJson(url, cookie, origin) }.getOrNull()
            ?: return@withContext BilibiliApi.CommentPage(emptyList(), false, "网络错误")
    val code = root.optInt("code", -1)
    if (code != 0) {
        return@withContext BilibiliApi.CommentPage(
            emptyList(),
            false,
            root.optString("message", "评论加载失败 code=$code"),
        )
    }
    val data = root.optJSONObject("data") ?: return@withContext BilibiliApi.CommentPage(emptyList(), false, "空数据")
    val replies = data.optJSONArray("replies") ?: JSONArray()
    val parsed = parseReplies(replies)
    val cursor = data.optJSONObject("cursor")
    val nextFromServer = if (cursor != null) cursor.optLong("next", 0L) else 0L
    // When the cursor omits is_end, a page shorter than ps is treated as the end.
    val isEndFromServer = if (cursor != null) cursor.optBoolean("is_end", parsed.size < ps) else parsed.size < ps
    // More remains only if the server has not signalled the end and the page had items or the
    // cursor advanced. An empty page whose next equals the cursor that was sent stops paging.
    val hasMore = !isEndFromServer && (parsed.isNotEmpty() || nextFromServer > next)
    val displayTotal = if (cursor != null) cursor.optInt("all_count", 0) else data.optJSONObject("cursor")?.optInt("all_count", 0) ?: 0
    BilibiliApi.CommentPage(parsed, hasMore, null, page.coerceAtLeast(1) + 1, nextFromServer, displayTotal, true)
}
