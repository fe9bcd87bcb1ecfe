/*
 * Searches for videos by keyword and returns one page of tracks. searchPage cleans up the input
 * and turns a keyword that parses as a bvid straight into that video's tracks. Otherwise it calls
 * fetchOnce, which tries three endpoints in turn. While allowCorrect is set and nothing has been
 * found, it retries with other sort orders, then suggested terms, then the keyword with
 * punctuation removed. Everything runs on the IO dispatcher and every request uses the same
 * cookie.
 */
package com.melsanix.mobile.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns null when all three endpoints fail or give no tracks. runCatching turns each request
 * error into null, so the next endpoint is still tried.
 */
private suspend fun CoroutineScope.fetchOnce(
    api: BilibiliApi,
    pageSize: Int,
    cookie: String,
    keyword: String,
    page: Int,
    order: String,
): BilibiliApi.SearchPage? {
    val referer = "https://search.bilibili.com/all?keyword=${java.net.URLEncoder.encode(keyword, "UTF-8")}"
    val enc = java.net.URLEncoder.encode(keyword, "UTF-8")

    // 1) 普通 type 端点
    val typeJson = runCatching {
        val u = "https://api.bilibili.com/x/web-interface/search/type" +
            "?search_type=video&keyword=$enc&page=$page&page_size=$pageSize&order=$order"
        api.getJson(u, cookie, referer)
    }.getOrNull()
    // A page that parses but has no tracks falls through to the next endpoint instead of being
    // returned.
    api.parseSearchJson(typeJson, page, pageSize, keyword)?.let {
        if (it.tracks.isNotEmpty()) return it
    }

    // 2) wbi 签名
    val wbi = runCatching {
        val params = linkedMapOf(
            "search_type" to "video",
            "keyword" to keyword,
            "page" to "$page",
            "page_size" to "$pageSize",
            "order" to order,
            "platform" to "pc",
            "web_location" to "1430654",
        )
        // linkedMapOf keeps the parameters in insertion order before signWbiQuery signs them.
        val signed = api.signWbiQuery(params, cookie)
        api.getJson("https://api.bilibili.com/x/web-interface/wbi/search/type?$signed", cookie, referer)
    }.getOrNull()
    api.parseSearchJson(wbi, page, pageSize, keyword)?.let {
        if (it.tracks.isNotEmpty()) return it
    }

    // 3) 综合搜索兜底
    val allJson = runCatching {
        // This request sends no page_size or order, so those arguments have no effect on this last
        // fallback.
        val v2 = "https://api.bilibili.com/x/web-interface/search/all/v2" +
            "?keyword=$enc&page=$page"
        api.getJson(v2, cookie, referer)
    }.getOrNull()
    // An empty parsed page becomes null here, so callers only ever get null or a page with tracks.
    return api.parseSearchJson(allJson, page, pageSize, keyword)?.takeIf { it.tracks.isNotEmpty() }
}

/**
 * 搜索入口：先普通，失败自动 wbi，再走 search/all；仍为空则切 order；
 * 再不行则用搜索建议词重试一轮；仍为空时再对关键词做「去标点/空格」二次试。
 */
suspend fun BilibiliApi.searchPage(
    keyword: String,
    page: Int,
    pageSize: Int,
    order: String,
    allowCorrect: Boolean,
): BilibiliApi.SearchPage = withContext(Dispatchers.IO) {
    val kw = keyword.trim()
    if (kw.isEmpty()) {
        return@withContext BilibiliApi.SearchPage(emptyList(), hasMore = false, page = page)
    }
    // The cookie merged with the system one is preferred, and mergedCookie is used only when that
    // comes out blank.
    val cookie = mergedCookieWithSystem().ifBlank { mergedCookie() }
    // For example, page 0 becomes 1, and a pageSize of 80 becomes 50.
    val p = page.coerceAtLeast(1)
    val ps = pageSize.coerceIn(1, 50)

    // 关键词可解析为 bvid 时直接解析单个视频
    BilibiliApi.parseBvid(kw)?.let { bvid ->
        val tracks = viewTracks(bvid, cookie)
        // The single-video result is always page 1 with no further pages, whatever page was asked
        // for.
        return@withContext BilibiliApi.SearchPage(tracks, hasMore = false, page = 1, numResults = tracks.size, resultKeyword = bvid)
    }

    // 主排序，再备选 click/pubdate
    var sp = fetchOnce(this@searchPage, ps, cookie, kw, p, order)
    // fetchOnce never returns an empty page, so result is either null or holds tracks.
    var result: BilibiliApi.SearchPage? = sp?.takeIf { it.tracks.isNotEmpty() } ?: sp
    if (allowCorrect && (result == null || result.tracks.isEmpty())) {
        for (alt in listOf("click", "pubdate")) {
            // Skips the alternative that matches the order already tried.
            if (alt == order) continue
            val spAlt = fetchOnce(this@searchPage, ps, cookie, kw, p, alt)
            if (spAlt != null && spAlt.tracks.isNotEmpty()) { result = spAlt; break }
        }
    }

    // 仍为空：试搜索建议
    if (allowCorrect && (result == null || result.tracks.isEmpty())) {
        val suggestions = runCatching { searchSuggestTerms(kw, limit = 6) }.getOrDefault(emptyList())
        for (s in suggestions) {
            // Skips a suggestion equal to the keyword ignoring case, since that search has already
            // failed.
            if (s.equals(kw, ignoreCase = true)) continue
            val spSuggest = fetchOnce(this@searchPage, ps, cookie, s, p, order)
            if (spSuggest != null && spSuggest.tracks.isNotEmpty()) { result = spSuggest; break }
        }
    }

    // 仍为空：去标点与空格再搜
    if (allowCorrect && (result == null || result.tracks.isEmpty())) {
        val alt = kw
            .replace(Regex("""[\s\p{Punct}，。！？、·…]+"""), "")
        // Retries only when at least two characters remain and the keyword actually changed.
        if (alt.length >= 2 && alt != kw) {
            val spStripped = fetchOnce(this@searchPage, ps, cookie, alt, p, order)
            if (spStripped != null && spStripped.tracks.isNotEmpty()) result = spStripped
        }
    }

    // The empty fallback page carries the trimmed keyword and the clamped page number.
    result ?: BilibiliApi.SearchPage(emptyList(), hasMore = false, page = p, resultKeyword = kw)
}
