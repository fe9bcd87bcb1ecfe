package com.melsanix.mobile.data

import com.melsanix.mobile.domain.Track
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BilibiliApi {
  /**
   * Returns null on success, or else a message to show.
   */
  suspend fun addToFavFolder(mediaId: String, track: Track): String? = withContext(Dispatchers.IO) {
    val targetId = mediaId.trim()
    if (targetId.isBlank()) return@withContext "请选择 B 站收藏夹"
    val cookie = mergedCookieWithSystem()
    if (!cookie.contains("SESSDATA")) return@withContext "请先登录 B 站"
    // bili_jct is sent as the csrf field, so write calls stop early when it is blank.
    val biliJct = extractCookieValue(cookie, "bili_jct")
    if (biliJct.isBlank()) return@withContext "缺少 bili_jct，请重新登录 B 站"
    // A non-blank digit aid skips the view lookup, which is needed only when just a bvid is known.
    val aid = track.aid.filter { it.isDigit() }.ifBlank {
      val bvid = track.bvid.ifBlank { parseBvid(track.id).orEmpty() }
      if (bvid.isBlank()) return@withContext "缺少稿件 id"
      val view = getJson(
        "https://api.bilibili.com/x/web-interface/view?bvid=${URLEncoder.encode(bvid, "UTF-8")}",
        cookie,
      )
      if (view.optInt("code", -1) != 0) return@withContext view.optString("message", "无法解析稿件")
      view.optJSONObject("data")?.opt("aid")?.toString()?.filter { it.isDigit() }.orEmpty()
    }
    if (aid.isBlank()) return@withContext "缺少 aid"
    val form =
      "rid=$aid&type=2&add_media_ids=${URLEncoder.encode(targetId, "UTF-8")}&csrf=${URLEncoder.encode(biliJct, "UTF-8")}"
    val res = postForm(
      "https://api.bilibili.com/x/v3/fav/resource/deal",
      form,
      cookie,
      "https://www.bilibili.com",
    )
    val code = res.optInt("code", -1)
    if (code != 0) return@withContext res.optString("message", "同步失败 code=$code")
    null
  }

  suspend fun createFavFolder(title: String, privacy: Int): Pair<String?, String?> = withContext(Dispatchers.IO) {
    val name = title.trim()
    if (name.isBlank()) return@withContext null to "名称不能为空"
    val cookie = mergedCookieWithSystem()
    if (!cookie.contains("SESSDATA")) return@withContext null to "请先登录 B 站"
    val biliJct = extractCookieValue(cookie, "bili_jct")
    if (biliJct.isBlank()) return@withContext null to "缺少 bili_jct，请重新登录"
    val form =
      "title=${URLEncoder.encode(name, "UTF-8")}&privacy=$privacy&csrf=${URLEncoder.encode(biliJct, "UTF-8")}"
    val res = postForm(
      "https://api.bilibili.com/x/v3/fav/folder/add",
      form,
      cookie,
      "https://www.bilibili.com",
    )
    val code = res.optInt("code", -1)
    if (code != 0) return@withContext null to res.optString("message", "创建失败 code=$code")
    // JSONObject.NULL turns into the text "null", so that value counts as missing.
    val id = res.optJSONObject("data")?.opt("id")?.toString()?.takeIf { it != "null" && it.isNotBlank() }
    // Exactly one side of the pair is non-null: the folder id on success, or else the message.
    if (!id.isNullOrBlank()) id to null else null to "创建成功但未返回夹 id"
  }

  /** 删除收藏夹内资源。 */
  suspend fun batchDelFavResources(mediaId: String, aids: List<String>): String? = withContext(Dispatchers.IO) {
    val mid = mediaId.trim()
    // Ids are reduced to digits, and blank or duplicate ids are dropped; with no ids or no folder,
    // nothing is sent and the call counts as success.
    val ids = aids.map { it.filter(Char::isDigit) }.filter { it.isNotBlank() }.distinct()
    if (mid.isBlank() || ids.isEmpty()) return@withContext null
    val cookie = mergedCookieWithSystem()
    if (!cookie.contains("SESSDATA")) return@withContext "请先登录 B 站"
    val biliJct = extractCookieValue(cookie, "bili_jct")
    if (biliJct.isBlank()) return@withContext "缺少 bili_jct，请重新登录 B 站"
    // Each aid becomes "aid:2", matching type=2 in addFavFolder, e.g. "123:2,456:2".
    val resources = ids.joinToString(",") { "$it:2" }
    val form =
      "resources=${URLEncoder.encode(resources, "UTF-8")}&media_id=${URLEncoder.encode(mid, "UTF-8")}&platform=web&csrf=${URLEncoder.encode(biliJct, "UTF-8")}"
    val res = postForm(
      "https://api.bilibili.com/x/v3/fav/resource/batch-del",
      form,
      cookie,
      "https://www.bilibili.com",
    )
    val code = res.optInt("code", -1)
    if (code != 0) return@withContext res.optString("message", "删除失败 code=$code")
    null
  }

  /** 清理收藏夹失效内容。 */
  suspend fun cleanInvalidFavResources(mediaId: String): String? = withContext(Dispatchers.IO) {
    val mid = mediaId.trim()
    if (mid.isBlank()) return@withContext "收藏夹 id 为空"
    val cookie = mergedCookieWithSystem()
    if (!cookie.contains("SESSDATA")) return@withContext "请先登录 B 站"
    val biliJct = extractCookieValue(cookie, "bili_jct")
    if (biliJct.isBlank()) return@withContext "缺少 bili_jct，请重新登录 B 站"
    val form = "media_id=${URLEncoder.encode(mid, "UTF-8")}&platform=web&csrf=${URLEncoder.encode(biliJct, "UTF-8")}"
    val res = postForm(
      "https://api.bilibili.com/x/v3/fav/resource/clean",
      form,
      cookie,
      "https://www.bilibili.com",
    )
    val code = res.optInt("code", -1)
    if (code != 0) return@withContext res.optString("message", "清理失败 code=$code")
    null
  }

  suspend fun favTracks(maxPages: Int = 5, mediaId: String? = null): List<Track> = withContext(Dispatchers.IO) {
    val all = mutableListOf<Track>()
    var p = 1
    val capPages = maxPages.coerceIn(1, 500)
    // The counter advances by two per fetched page.
    var counter = 0
    // The counter rises by two per fetched page, so at most ceil(capPages / 2) pages are read:
    // maxPages 5 gives counter 0, 2, 4, which means three pages.
    while (counter < capPages) {
      val data = favTracksPage(mediaId = mediaId, page = p, pageSize = 40)
      // An empty page ends the loop even if hasMore is still true.
      if (data.tracks.isEmpty()) break
      all.addAll(data.tracks)
      counter += 2
      if (!data.hasMore) break
      p++
    }
    all
  }
}
