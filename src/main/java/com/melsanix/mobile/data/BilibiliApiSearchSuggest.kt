/*
 * Fetches search suggestions for a query from the suggest endpoint and returns at most limit
 * distinct plain-text terms in response order. Network, HTTP and JSON parse failures all end in an
 * empty list rather than an exception.
 */
package com.melsanix.mobile.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

suspend fun BilibiliApi.searchSuggestTerms(term: String, limit: Int): List<String> {
    val t = term.trim()
    // A blank or whitespace-only term returns early, with no request made.
    if (t.isEmpty()) return emptyList()
    val url = "https://s.search.bilibili.com/main/suggest" +
        "?term=${URLEncoder.encode(t, "UTF-8")}" +
        "&main_ver=v1&highlight=&userid=0&bangumi_acc_num=0" +
        "&special_acc_num=0&topic_acc_num=0&upuser_acc_num=0&tag_num=10"
    // Any exception while opening or reading the connection becomes an empty string, so the blank
    // check below returns an empty list.
    val raw = runCatching {
        val cookie = mergedCookie()
        val conn = open(url, cookie, "https://search.bilibili.com/")
        conn.requestMethod = "GET"
        val code = conn.responseCode
        // Error responses are read from the error stream as well
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        stream?.use { it.bufferedReader(Charsets.UTF_8).readText() } ?: ""
    }.getOrDefault("")
    if (raw.isBlank()) return emptyList()
    val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
    // The LinkedHashSet keeps first-seen order and drops terms that become equal after HTML
    // stripping, so limit counts distinct terms.
    val out = LinkedHashSet<String>()
    val result = root.opt("result")
    // The result may be an object holding a "tag" array, or a bare array of items; any other shape
    // adds nothing.
    when (result) {
        is JSONObject -> {
            val tagArr = result.optJSONArray("tag") ?: JSONArray()
            var i = 0
            // The loop ends once limit terms are collected, so a limit of zero or less gives an
            // empty list.
            while (i < tagArr.length() && out.size < limit) {
                val item = tagArr.optJSONObject(i)
                i++
                if (item == null) continue
                // The "value" field is preferred, with "name" as the fallback; items that end up
                // blank after stripping are skipped.
                val v = item.optString("value", item.optString("name", ""))
                val cleaned = BilibiliApi.stripHtml(v).trim()
                if (cleaned.isNotBlank()) out.add(cleaned)
            }
        }
        is JSONArray -> {
            var i = 0
            while (i < result.length() && out.size < limit) {
                val item = result.optJSONObject(i)
                i++
                if (item == null) continue
                val v = item.optString("value", item.optString("name", ""))
                val cleaned = BilibiliApi.stripHtml(v).trim()
                if (cleaned.isNotBlank()) out.add(cleaned)
            }
        }
    }
    return out.toList()
}
