/*
 * Talks to Bilibili web endpoints for the app. It keeps a login cookie and a guest cookie, saved
 * in SharedPreferences when a Context is given, and merges them with the WebView cookie jar before
 * each request. Every request is built by open, which reroutes the address through localUrl when
 * the base system property is set. getJson and postForm then hand the connection to readJson,
 * which parses the body and always disconnects. Favourite-folder writes need SESSDATA and
 * bili_jct, and report failure as a returned message string. Signed reads first pass their
 * parameters through signWbiQuery, whose derived key is cached in wbiKey for one hour.
 */
package com.melsanix.mobile.data

import android.content.Context
import android.webkit.CookieManager
import com.melsanix.mobile.domain.Track
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 列出失效收藏时最多扫描的页数（每页 20 条）。 */
const val MAX_INVALID_LIST_SCAN_PAGES = 50

/**
 * The Context is optional. Without it prefs is null, so cookies live only in memory for this
 * instance and every persist call is skipped.
 */
class BilibiliApi(context: Context? = null) {
  /**
   * Returns null on success or a user-facing message. The aid is taken from the digits of
   * track.aid; only when that is blank is the bvid resolved (from track.bvid or parsed out of
   * track.id) and the view endpoint asked for data.aid, costing one extra request.
   */
  suspend fun addToFavFolder(mediaId: String, track: Track): String? = withContext(Dispatchers.IO) {
    val targetId = mediaId.trim()
    if (targetId.isBlank()) return@withContext "请选择 B 站收藏夹"
    val cookie = mergedCookieWithSystem()
    // This is a plain substring test on the merged cookie string, made before any network call.
    if (!cookie.contains("SESSDATA")) return@withContext "请先登录 B 站"
    // Its value is sent as the csrf form field of the POST below.
    val biliJct = extractCookieValue(cookie, "bili_jct")
    if (biliJct.isBlank()) return@withContext "缺少 bili_jct，请重新登录 B 站"
    val aid = track.aid.filter { it.isDigit() }.ifBlank {
      val bvid = track.bvid.ifBlank { parseBvid(track.id).orEmpty() }
      // The returns inside this ifBlank lambda leave the whole withContext block, so the message
      // becomes the function result.
      if (bvid.isBlank()) return@withContext "缺少稿件 id"
      val view = getJson(
        "https://api.bilibili.com/x/web-interface/view?bvid=${URLEncoder.encode(bvid, "UTF-8")}",
        cookie,
      )
      if (view.optInt("code", -1) != 0) return@withContext view.optString("message", "无法解析稿件")
      // aid may arrive as a JSON number, so it goes through toString and a digit filter. For
      // example 12345 becomes "12345"; a missing aid becomes "" and is caught just below.
      view.optJSONObject("data")?.opt("aid")?.toString()?.filter { it.isDigit() }.orEmpty()
    }
    if (aid.isBlank()) return@withContext "缺少 aid"
    // aid needs no encoding because it holds digits only; the folder id and csrf are URL-encoded.
    val form =
      "rid=$aid&type=2&add_media_ids=${URLEncoder.encode(targetId, "UTF-8")}&csrf=${URLEncoder.encode(biliJct, "UTF-8")}"
    val res = postForm(
      "https://api.bilibili.com/x/v3/fav/resource/deal",
      form,
      cookie,
      "https://www.bilibili.com",
    )
    // optInt defaults to -1, so a reply without a code field counts as failure.
    val code = res.optInt("code", -1)
    if (code != 0) return@withContext res.optString("message", "同步失败 code=$code")
    null
  }

  /**
   * Returns (folder id, null) on success or (null, message) on failure. privacy is forwarded
   * unchanged as a form field.
   */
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
    // A JSON null id stringifies to "null", so that text is treated as missing.
    val id = res.optJSONObject("data")?.opt("id")?.toString()?.takeIf { it != "null" && it.isNotBlank() }
    if (!id.isNullOrBlank()) id to null else null to "创建成功但未返回夹 id"
  }

  /** 删除收藏夹内资源。 */
  suspend fun batchDelFavResources(mediaId: String, aids: List<String>): String? = withContext(Dispatchers.IO) {
    // A blank folder id or an empty id list returns null without any request, the same result as a
    // success.
    val mid = mediaId.trim()
    // Each entry keeps only its digits, and blanks and duplicates are dropped. For example
    // ["av12", "12", "x"] becomes ["12"].
    val ids = aids.map { it.filter(Char::isDigit) }.filter { it.isNotBlank() }.distinct()
    if (mid.isBlank() || ids.isEmpty()) return@withContext null
    val cookie = mergedCookieWithSystem()
    if (!cookie.contains("SESSDATA")) return@withContext "请先登录 B 站"
    val biliJct = extractCookieValue(cookie, "bili_jct")
    if (biliJct.isBlank()) return@withContext "缺少 bili_jct，请重新登录 B 站"
    // Each aid becomes "aid:2", matching type=2 in addToFavFolder, e.g. "123:2,456:2".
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
    // Only the folder id and csrf are sent; no list of items is included.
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

  /**
   * Collects favourite tracks page by page, 40 per page, stopping at an empty page, at has_more
   * false, or after capPages pages. Errors thrown by favTracksPage propagate and discard the pages
   * already read.
   */
  suspend fun favTracks(maxPages: Int = 5, mediaId: String? = null): List<Track> = withContext(Dispatchers.IO) {
    val all = mutableListOf<Track>()
    var p = 1
    // Out-of-range requests are clamped, so maxPages 0 still reads one page and 1000 reads at most
    // 500.
    val capPages = maxPages.coerceIn(1, 500)
    // The counter advances by one per fetched page, so at most capPages pages are read.
    var counter = 0
    while (counter < capPages) {
      val data = favTracksPage(mediaId = mediaId, page = p, pageSize = 40)
      // An empty page ends the loop even when the previous page claimed more.
      if (data.tracks.isEmpty()) break
      all.addAll(data.tracks)
      counter += 1
      if (!data.hasMore) break
      p++
    }
    all
  }

  data class FavFolder(val id: String, val title: String, val count: Int)

  /**
   * total is 0 when the source reports no count. upVideos then falls back to a full-page test for
   * hasMore.
   */
  data class UpVideosPage(val tracks: List<Track>, val hasMore: Boolean, val page: Int, val total: Int = 0)

  data class SearchPage(
    val tracks: List<Track>,
    val hasMore: Boolean,
    val page: Int,
    val numResults: Int = 0,
    val resultKeyword: String = "",
  )

  data class UpProfile(
    val mid: String,
    val name: String,
    val face: String = "",
    val sign: String = "",
    val follower: Long = 0L,
    val following: Long = 0L,
    val likeNum: Long = 0L,
    val archiveCount: Int = 0,
    val isFollowing: Boolean = false,
  )

  data class UpSeason(val id: String, val title: String, val cover: String, val total: Int, val isSeries: Boolean)

  data class BgmTag(val rawName: String, val musicId: String, val title: String, val artist: String)

  data class PurgeInvalidResult(val removed: Int, val message: String, val officialCleanAttempted: Boolean = false)

  /** 一条评论；顶层评论带前几条楼中楼 [replies]，[replyCount] 为全部回复数。 */
  data class Comment(
    val rpid: Long,
    val root: Long,
    val mid: String,
    val uname: String,
    val avatar: String,
    val message: String,
    val like: Int,
    val ctime: Long,
    val replyCount: Int,
    val images: List<String> = emptyList(),
    val replies: List<Comment> = emptyList(),
    /** 1 when the signed-in user liked this comment (its [like] count includes that). */
    val action: Int = 0,
  )

  data class CommentPage(
    val comments: List<Comment>,
    val hasMore: Boolean,
    val error: String?,
    val nextPn: Int = 1,
    val nextCursor: Long = 0L,
    val total: Int = 0,
    val usedMainApi: Boolean = false,
  )

  /**
   * Null when no Context was passed. Every read and write through it uses ?. and is skipped.
   */
  private val prefs = context?.applicationContext?.getSharedPreferences("melsanix_bili", Context.MODE_PRIVATE)

  @Volatile private var loginCookie: String = prefs?.getString(KEY_LOGIN_COOKIE, null).orEmpty()

  @Volatile private var guestCookie: String = prefs?.getString(KEY_GUEST_COOKIE, null).orEmpty()

  /**
   * Holds the derived 32-character key and the wall-clock millis when it was built. It stays null
   * until the first signWbiQuery.
   */
  @Volatile private var wbiKey: Pair<String, Long>? = null

  internal val ownerFaceCache: MutableMap<String, String> = ConcurrentHashMap()

  /** 保存登录 Cookie（SESSDATA、bili_jct、DedeUserID 等）。 */
  fun setLoginCookie(cookie: String) {
    // The trimmed value is stored even when empty. apply writes it asynchronously, so a crash
    // right after may lose it.
    loginCookie = cookie.trim()
    prefs?.edit()?.putString(KEY_LOGIN_COOKIE, loginCookie)?.apply()
  }

  /** 退出登录：清掉保存的 Cookie 和系统 Cookie 中的登录项。 */
  fun clearLoginCookie() {
    // Clearing goes through setLoginCookie so the stored copy is emptied too; the guest cookie is
    // kept. Any exception from CookieManager is swallowed, so the saved cookie is cleared even
    // when the jar is unavailable.
    setLoginCookie("")
    runCatching {
      val jar = CookieManager.getInstance()
      for (name in listOf("SESSDATA", "bili_jct", "DedeUserID")) {
        // An empty value with Max-Age=0 makes the jar expire that name for the whole .bilibili.com
        // domain.
        jar.setCookie("https://www.bilibili.com", "$name=; Max-Age=0; Domain=.bilibili.com; Path=/")
      }
      jar.flush()
    }
  }

  /**
   * 登录：设置了 [BASE_PROPERTY] 时向本机的登录替身取 Cookie；null 表示成功。
   * 未设置时需要网页登录，本版本不含。
   */
  suspend fun signIn(): String? = withContext(Dispatchers.IO) {
    // With the property unset no request is made and the message asks the user to sign in through
    // the web page.
    val base = System.getProperty(BASE_PROPERTY)?.trimEnd('/').orEmpty()
    if (base.isBlank()) return@withContext "请在网页中登录 B 站"
    val cookie = runCatching {
      // No cookie is sent, and the response body itself is taken as the cookie string.
      val conn = open("$base/stub/login", "", "https://www.bilibili.com")
      try { conn.inputStream.use { it.bufferedReader(Charsets.UTF_8).readText() }.trim() } finally { conn.disconnect() }
    }.getOrElse { return@withContext "登录失败：${it.message}" }
    // The body counts as a login only when it carries a non-blank SESSDATA value; otherwise
    // nothing is saved.
    if (extractCookieValue(cookie, "SESSDATA").isBlank()) return@withContext "登录失败"
    setLoginCookie(cookie)
    null
  }

  /** 登录 Cookie 与游客 Cookie 合并，同名以登录为准。 */
  fun mergedCookie(): String = mergeCookies(guestCookie, loginCookie)

  /** 再并入系统（WebView）Cookie 中的 B 站项，补上缺少的名字。 */
  fun mergedCookieWithSystem(): String {
    // getCookie may return null, and CookieManager may throw where no WebView is available; both
    // cases yield "".
    val system = runCatching { CookieManager.getInstance().getCookie("https://www.bilibili.com") }.getOrNull().orEmpty()
    // The system jar goes first, so saved cookies override it on shared names and it only adds
    // names that are otherwise missing.
    return mergeCookies(system, mergedCookie())
  }

  /**
   * Returns the first matching pair's value, or "" when none matches. Because "$name=" includes
   * the equals sign, "bili_jct" does not match "bili_jct2=…". substringAfter splits at the first
   * '=', so "b=x=y" yields "x=y" for b.
   */
  fun extractCookieValue(cookie: String, name: String): String =
    cookie.split(';').map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')?.trim().orEmpty()

  /**
   * This only checks that a SESSDATA value is present; it does not ask the server whether the
   * session is valid.
   */
  fun isLoggedInCookie(): Boolean = extractCookieValue(mergedCookieWithSystem(), "SESSDATA").isNotBlank()

  /** 没有 buvid3 时取一次游客 Cookie（搜索、评论、取流需要）。 */
  suspend fun ensureGuestCookies() {
    // Only the saved cookies are checked here, not the WebView jar, so a buvid3 present only in
    // the system jar still triggers a fetch.
    if (extractCookieValue(mergedCookie(), "buvid3").isNotBlank()) return
    // The request goes out without a cookie. A network or parse error is not caught and reaches
    // the caller.
    val data = getJson("https://api.bilibili.com/x/frontend/finger/spi", "").optJSONObject("data") ?: return
    val b3 = data.optString("b_3", "")
    if (b3.isBlank()) return
    // When b_4 is empty the pair "buvid4=" deletes any earlier buvid4 during the merge instead of
    // storing an empty value.
    guestCookie = mergeCookies(guestCookie, "buvid3=$b3; buvid4=${data.optString("b_4", "")}")
    prefs?.edit()?.putString(KEY_GUEST_COOKIE, guestCookie)?.apply()
  }

  /**
   * Later parts override earlier ones, and a name with an empty value is removed. For example
   * "a=1; b=2" then "b=; c=3" gives "a=1; c=3". A segment without '=' yields an empty name and is
   * skipped. The LinkedHashMap keeps each name at its first-seen position even when the value is
   * replaced.
   */
  private fun mergeCookies(vararg parts: String): String {
    val map = LinkedHashMap<String, String>()
    for (part in parts) {
      for (pair in part.split(';')) {
        val name = pair.substringBefore('=', "").trim()
        if (name.isEmpty()) continue
        val value = pair.substringAfter('=').trim()
        if (value.isEmpty()) map.remove(name) else map[name] = value
      }
    }
    return map.entries.joinToString("; ") { "${it.key}=${it.value}" }
  }

  /**
   * Only configures the connection; nothing is sent until a stream or the response code is
   * requested. Every caller must finish through readJson or disconnect itself.
   */
  fun open(url: String, cookie: String, referer: String): HttpURLConnection {
    val conn = URL(localUrl(url)).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000
    conn.readTimeout = 15_000
    conn.setRequestProperty("User-Agent", USER_AGENT)
    conn.setRequestProperty("Referer", referer)
    if (cookie.isNotBlank()) conn.setRequestProperty("Cookie", cookie)
    return conn
  }

  suspend fun getJson(url: String, cookie: String, referer: String = "https://www.bilibili.com"): JSONObject =
    withContext(Dispatchers.IO) { readJson(open(url, cookie, referer)) }

  /**
   * Writing the body to outputStream opens the connection, so all headers must be set before that
   * write.
   */
  suspend fun postForm(url: String, body: String, cookie: String, referer: String): JSONObject =
    withContext(Dispatchers.IO) {
      val conn = open(url, cookie, referer)
      conn.requestMethod = "POST"
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
      conn.setRequestProperty("Origin", "https://www.bilibili.com")
      conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      readJson(conn)
    }

  /**
   * A non-2xx status still reads errorStream, so JSON error bodies with a code and message reach
   * the caller. A blank body throws IOException("HTTP <status>"), and a non-JSON body makes the
   * JSONObject constructor throw.
   */
  private fun readJson(conn: HttpURLConnection): JSONObject = try {
    val code = conn.responseCode
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    val text = stream?.use { it.bufferedReader(Charsets.UTF_8).readText() }.orEmpty()
    if (text.isBlank()) throw IOException("HTTP $code")
    JSONObject(text)
  } finally {
    conn.disconnect()
  }

  /** 给参数加 wts 与 w_rid 签名，返回查询串。密钥取自 nav 接口，缓存一小时。 */
  suspend fun signWbiQuery(params: Map<String, String>, cookie: String): String {
    val cached = wbiKey
    val key = if (cached != null && System.currentTimeMillis() - cached.second < 3_600_000L) cached.first else {
      val img = getJson("https://api.bilibili.com/x/web-interface/nav", cookie).optJSONObject("data")?.optJSONObject("wbi_img")
      val raw = listOf("img_url", "sub_url").joinToString("") {
        img?.optString(it, "").orEmpty().substringAfterLast('/').substringBefore('.')
      }
      // Each MIXIN_KEY_TAB entry indexes into raw, so fewer than 64 characters cannot be mixed.
      if (raw.length < 64) throw IOException("无法获取 wbi 密钥")
      // Only the first 32 picked characters form the key, and the build time is stored with it for
      // the cache check.
      MIXIN_KEY_TAB.map { raw[it] }.joinToString("").take(32).also { wbiKey = it to System.currentTimeMillis() }
    }
    // TreeMap sorts keys, so the signed string has the same order for the same parameters. wts is
    // Unix seconds and is added after sorting-by-insertion but sorts with the rest.
    val all = TreeMap(params)
    all["wts"] = (System.currentTimeMillis() / 1000).toString()
    // Values lose any of the characters !'()* before encoding, and wbiEncode writes spaces as %20.
    // For {mid=1, ps=30} the result is "mid=1&ps=30&wts=T".
    val query = all.entries.joinToString("&") { (k, v) -> "${wbiEncode(k)}=${wbiEncode(v.filterNot { it in "!'()*" })}" }
    // w_rid is the MD5 hex of the query followed by the key, appended after the signed part so it
    // is not part of its own input.
    return "$query&w_rid=${md5Hex(query + key)}"
  }

  /** 当前登录用户自己创建的收藏夹。 */
  suspend fun favFolders(): List<FavFolder> {
    // The user's mid comes from the digits of the DedeUserID cookie. With no mid the list is empty
    // and no request is made; a non-zero code throws IOException.
    val cookie = mergedCookieWithSystem()
    val mid = extractCookieValue(cookie, "DedeUserID").filter { it.isDigit() }
    if (mid.isBlank()) return emptyList()
    val root = getJson("https://api.bilibili.com/x/v3/fav/folder/created/list-all?up_mid=$mid&type=2&platform=web", cookie)
    if (root.optInt("code", -1) != 0) throw IOException(root.optString("message", "收藏夹加载失败"))
    val list = root.optJSONObject("data")?.optJSONArray("list") ?: return emptyList()
    return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
      FavFolder(it.opt("id").toString(), it.optString("title", ""), it.optInt("media_count", 0))
    }
  }

  /** 收藏夹一页；mediaId 为空时取第一个自建收藏夹。失效项默认去掉，[keepInvalid] 时保留（歌单详情用来清理）。 */
  suspend fun favTracksPage(mediaId: String?, page: Int, pageSize: Int, keepInvalid: Boolean = false): UpVideosPage {
    // A mediaId with no digits falls back to the first created folder, which costs one extra
    // folder-list request. With no folder at all an empty, non-continuing page is returned without
    // further requests.
    val id = mediaId?.filter { it.isDigit() }?.ifBlank { null }
      ?: favFolders().firstOrNull()?.id
      ?: return UpVideosPage(emptyList(), false, page)
    // An empty system-merged cookie falls back to the saved cookies alone.
    val cookie = mergedCookieWithSystem().ifBlank { mergedCookie() }
    // page is raised to at least 1 and pageSize clamped to 1..40 before they enter the URL.
    val root = getJson(
      "https://api.bilibili.com/x/v3/fav/resource/list?media_id=$id&pn=${page.coerceAtLeast(1)}" +
        "&ps=${pageSize.coerceIn(1, 40)}&keyword=&order=mtime&type=0&tid=0&platform=web",
      cookie,
    )
    if (root.optInt("code", -1) != 0) throw IOException(root.optString("message", "收藏夹加载失败"))
    val data = root.optJSONObject("data")
    val info = data?.optJSONObject("info")
    val medias = data?.optJSONArray("medias") ?: JSONArray()
    // Invalid items are skipped unless keepInvalid is set. Items without a bvid (or bv_id) are
    // always dropped, so a page may hold fewer tracks than pageSize. duration is in seconds and is
    // multiplied by 1000.
    val tracks = (0 until medias.length()).mapNotNull { medias.optJSONObject(it) }
      .filter { keepInvalid || !isInvalidFavJson(it) }
      .mapNotNull { m ->
        val bvid = m.optString("bvid", "").ifBlank { m.optString("bv_id", "") }
        if (bvid.isBlank()) return@mapNotNull null
        val upper = m.optJSONObject("upper")
        Track(
          id = bvid,
          title = stripHtml(m.optString("title", bvid)),
          artist = upper?.optString("name", "").orEmpty(),
          album = info?.optString("title", "").orEmpty(),
          coverUrl = normalizeUrl(m.optString("cover", "")),
          durationMs = m.optLong("duration", 0L) * 1000L,
          bvid = bvid,
          aid = m.opt("id")?.toString().orEmpty().filter { it.isDigit() },
          ownerMid = upper?.opt("mid")?.toString().orEmpty().filter { it.isDigit() },
          pageCount = m.optInt("page", 1).coerceAtLeast(1),
        )
      }
    // hasMore comes only from data.has_more, and total is the folder's media_count, or 0 when info
    // is missing.
    return UpVideosPage(tracks, data?.optBoolean("has_more", false) == true, page, info?.optInt("media_count", 0) ?: 0)
  }

  /** 收藏项是否失效（attr 第 1 位，或标题为「已失效视频」）。 */
  internal fun isInvalidFavJson(m: JSONObject): Boolean =
    (m.optInt("attr", 0) and 1) != 0 || m.optString("title", "") == "已失效视频"

  /** 视频的分 P，每个 cid 一首；单 P 视频返回一首。 */
  suspend fun viewTracks(bvid: String, cookie: String): List<Track> {
    val root = getJson("https://api.bilibili.com/x/web-interface/view?bvid=${URLEncoder.encode(bvid, "UTF-8")}", cookie)
    if (root.optInt("code", -1) != 0) return emptyList()
    val d = root.optJSONObject("data") ?: return emptyList()
    val owner = d.optJSONObject("owner")
    val pages = d.optJSONArray("pages") ?: JSONArray()
    val title = stripHtml(d.optString("title", bvid))
    val id = d.optString("bvid", bvid)
    // whole describes the entire video with the video-level cid. pageCount is the length of pages,
    // but at least 1.
    val whole = Track(
      id = id,
      title = title,
      artist = owner?.optString("name", "").orEmpty(),
      album = title,
      coverUrl = normalizeUrl(d.optString("pic", "")),
      durationMs = d.optLong("duration", 0L) * 1000L,
      bvid = id,
      aid = d.opt("aid")?.toString().orEmpty().filter { it.isDigit() },
      cid = d.opt("cid")?.toString().orEmpty().filter { it.isDigit() },
      ownerMid = owner?.opt("mid")?.toString().orEmpty().filter { it.isDigit() },
      ownerFace = normalizeUrl(owner?.optString("face", "")).orEmpty(),
      typeid = d.optInt("tid", 0),
      typename = d.optString("tname", ""),
      tags = parseTags(d),
      pageCount = pages.length().coerceAtLeast(1),
    )
    // A video with zero or one page is returned as this single track.
    if (pages.length() <= 1) return listOf(whole)
    // Each page becomes a copy with id "<bvid>_p<page>", e.g. "BV…_p2". It gets that page's part
    // title (or the video title when blank), its own cid and its own duration, while pageCount
    // stays the video-wide count.
    return (0 until pages.length()).mapNotNull { pages.optJSONObject(it) }.map { p ->
      whole.copy(
        id = "${id}_p${p.optInt("page", 1)}",
        title = stripHtml(p.optString("part", "")).ifBlank { title },
        cid = p.opt("cid")?.toString().orEmpty(),
        durationMs = p.optLong("duration", 0L) * 1000L,
      )
    }
  }

  /** 综合视频搜索（不做兜底），用于按 UP 名找 mid。 */
  suspend fun search(keyword: String, limit: Int): List<Track> =
    searchPage(keyword, 1, limit, "totalrank", false).tracks.take(limit)

  /** UP 主投稿，按发布时间分页。 */
  suspend fun upVideos(mid: String, page: Int, pageSize: Int): UpVideosPage {
    // A mid with no digits returns an empty page without signing or requesting. Only the saved
    // cookies are used here, not the WebView jar.
    val id = mid.filter { it.isDigit() }
    if (id.isBlank()) return UpVideosPage(emptyList(), false, page)
    val cookie = mergedCookie()
    val ps = pageSize.coerceIn(1, 50)
    // This endpoint needs a WBI-signed query, which may trigger a nav request when the key cache
    // has expired.
    val query = signWbiQuery(mapOf("mid" to id, "pn" to "${page.coerceAtLeast(1)}", "ps" to "$ps", "order" to "pubdate"), cookie)
    val root = getJson("https://api.bilibili.com/x/space/wbi/arc/search?$query", cookie, "https://space.bilibili.com/$id")
    if (root.optInt("code", -1) != 0) throw IOException(root.optString("message", "投稿加载失败"))
    val data = root.optJSONObject("data")
    val vlist = data?.optJSONObject("list")?.optJSONArray("vlist") ?: JSONArray()
    val tracks = (0 until vlist.length()).mapNotNull { vlist.optJSONObject(it)?.let { v -> searchItemTrack(v, "UP 投稿") } }
    val total = data?.optJSONObject("page")?.optInt("count", 0) ?: 0
    // With a known total, hasMore is page × ps < total. For example ps 30 and total 75 give true
    // on page 2 (60 < 75) and false on page 3 (90 < 75 fails). Without a total, a full page
    // implies more.
    return UpVideosPage(tracks, if (total > 0) page * ps < total else tracks.size >= ps, page, total)
  }

  /** 解析播放地址：音频流（[video] 时加视频流）；cid 为空时先查分 P。 */
  suspend fun resolvePlayUrl(track: Track, qn: Int, video: Boolean): Track {
    // The bvid comes from the track or is parsed out of its id; a cid is looked up only when the
    // track has none.
    val bvid = track.bvid.ifBlank { parseBvid(track.id).orEmpty() }
    if (bvid.isBlank()) throw IOException("缺少 bvid")
    val cookie = mergedCookie()
    // For a multi-page video this takes the first page's cid.
    val cid = track.cid.ifBlank { viewTracks(bvid, cookie).firstOrNull()?.cid.orEmpty() }
    if (cid.isBlank()) throw IOException("无法获取 cid")
    val root = getJson(
      "https://api.bilibili.com/x/player/playurl?bvid=$bvid&cid=$cid&qn=$qn&fnval=16&fnver=0&fourk=1",
      cookie,
      "https://www.bilibili.com/video/$bvid",
    )
    if (root.optInt("code", -1) != 0) throw IOException(root.optString("message", "取流失败"))
    val data = root.optJSONObject("data") ?: throw IOException("取流失败")
    val dash = data.optJSONObject("dash")
    fun streams(name: String): List<JSONObject> =
      dash?.optJSONArray(name)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
    fun urlOf(o: JSONObject?): String = o?.optString("baseUrl", "")?.ifBlank { o.optString("base_url", "") }.orEmpty()
    val audios = streams("audio")
    // The audio stream whose id equals qn is preferred; otherwise the one with the highest
    // bandwidth is used.
    val audio = audios.firstOrNull { it.optInt("id") == qn } ?: audios.maxByOrNull { it.optLong("bandwidth", 0L) }
    // When no DASH audio URL exists, the first durl entry's url is used instead.
    val stream = urlOf(audio).ifBlank { data.optJSONArray("durl")?.optJSONObject(0)?.optString("url", "").orEmpty() }
    if (stream.isBlank()) throw IOException("没有可用的音频流")
    val videos = streams("video")
    // Picks the highest video id not above qn, else the lowest id. With ids 16, 32, 64 and 80, qn
    // 64 picks 64 and qn 10 picks 16; with no video streams videoUrl is "".
    val videoUrl = if (!video) "" else urlOf(
      videos.filter { it.optInt("id") <= qn }.maxByOrNull { it.optInt("id") } ?: videos.minByOrNull { it.optInt("id") },
    )
    // The stream's measured loudness and its target (LUFS); without both figures there is nothing to level.
    val levelGainDb = data.optJSONObject("volume")?.let { (it.optDouble("target_i") - it.optDouble("measured_i")).toFloat() }
      ?.takeIf { !it.isNaN() } ?: 0f
    // levelGainDb is target minus measured. For example target_i −14 and measured_i −10 give −4
    // dB, and a missing field makes the difference NaN, which becomes 0.
    return track.copy(bvid = bvid, cid = cid, streamUrl = stream, videoUrl = videoUrl, levelGainDb = levelGainDb)
  }

  /** 搜索接口的 JSON 转成一页；code 非 0 时为 null。search/all/v2 取其中的视频组。 */
  internal fun parseSearchJson(json: JSONObject?, page: Int, pageSize: Int, keyword: String): SearchPage? {
    // Returns null for a null reply or a non-zero code, letting callers distinguish failure from
    // an empty result.
    if (json == null || json.optInt("code", -1) != 0) return null
    val data = json.optJSONObject("data") ?: return null
    var items = data.optJSONArray("result") ?: JSONArray()
    // When the first entry carries result_type, the result is grouped by kind. Only the "video"
    // group's data array is used, and with no such group the page is empty.
    if (items.optJSONObject(0)?.has("result_type") == true) {
      items = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
        .firstOrNull { it.optString("result_type") == "video" }?.optJSONArray("data") ?: JSONArray()
    }
    val tracks = (0 until items.length()).mapNotNull { items.optJSONObject(it)?.let { o -> searchItemTrack(o, "B 站搜索") } }
    val numPages = data.optInt("numPages", 0)
    // numPages, when positive, decides hasMore (page < numPages); otherwise a full page implies
    // more.
    val hasMore = if (numPages > 0) page < numPages else tracks.size >= pageSize
    return SearchPage(tracks, hasMore, page, data.optInt("numResults", tracks.size), keyword)
  }

  /**
   * Returns null for items without a bvid. The title passes through stripHtml, so markup such as
   * highlight tags is removed. Duration text comes from "duration" or, when blank, "length", and
   * unparseable text gives 0.
   */
  private fun searchItemTrack(item: JSONObject, album: String): Track? {
    val bvid = item.optString("bvid", "")
    if (bvid.isBlank()) return null
    return Track(
      id = bvid,
      title = stripHtml(item.optString("title", bvid)),
      artist = item.optString("author", ""),
      album = album,
      coverUrl = normalizeUrl(item.optString("pic", "")),
      durationMs = parseDurationToMs(item.optString("duration", "").ifBlank { item.optString("length", "") }),
      bvid = bvid,
      aid = item.opt("aid")?.toString().orEmpty().filter { it.isDigit() },
      ownerMid = item.opt("mid")?.toString().orEmpty().filter { it.isDigit() },
      typeid = item.optInt("typeid", item.optInt("tid", 0)),
      typename = stripHtml(item.optString("typename", "")),
      tags = parseTags(item),
    )
  }

  /** 标签：搜索结果的 tag 为逗号分隔串，其它接口为 tags 数组。 */
  internal fun parseTags(item: JSONObject): List<String> {
    // tag takes priority over tags. A string is split on commas; array entries are read as objects
    // with tag_name, or as plain strings.
    val names = when (val raw = item.opt("tag") ?: item.opt("tags")) {
      is String -> raw.split(',')
      is JSONArray -> (0 until raw.length()).map { raw.optJSONObject(it)?.optString("tag_name", "") ?: raw.optString(it, "") }
      else -> emptyList()
    }
    // For example "a,<em>b</em>, a" gives ["a", "b"]: markup is stripped, blanks dropped and
    // duplicates removed with the first order kept.
    return names.map { stripHtml(it).trim() }.filter { it.isNotBlank() }.distinct()
  }

  /** 「发现《歌名》歌手」或「歌名 - 歌手」拆成（歌名, 歌手）。 */
  internal fun parseBgmTagName(raw: String): Pair<String, String> {
    val s = raw.trim()
    // For "发现《Song》Singer" this gives ("Song", "Singer"). Text after the closing bracket loses its
    // leading dashes, slashes and spaces.
    Regex("《(.+?)》").find(s)?.let { m ->
      return m.groupValues[1].trim() to s.substring(m.range.last + 1).trim().trimStart('-', '—', '/', ' ').trim()
    }
    // For "BGM: Song - Singer" this gives ("Song", "Singer"). The split needs whitespace on both
    // sides of the dash and is limited to two parts, so "A - B - C" gives ("A", "B - C"). Without
    // a dash the artist is "".
    val parts = s.removePrefix("BGM").removePrefix("bgm").trimStart(':', '：', ' ').split(Regex("\\s+[-–—]\\s+"), 2)
    return parts[0].trim() to parts.getOrElse(1) { "" }.trim()
  }

  /**
   * Entries that are not objects, or whose rpid is not positive, are skipped. Each kept comment
   * carries its reply preview.
   */
  internal fun parseReplies(arr: JSONArray): List<Comment> =
    (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> parseOneComment(o, true) } }

  /** 解析一条评论；[withReplies] 时带上楼中楼预览。 */
  internal fun parseOneComment(obj: JSONObject, withReplies: Boolean): Comment? {
    val rpid = obj.optLong("rpid", 0L)
    // A missing or non-positive rpid drops the comment entirely.
    if (rpid <= 0L) return null
    val member = obj.optJSONObject("member")
    val content = obj.optJSONObject("content")
    val pictures = content?.optJSONArray("pictures") ?: JSONArray()
    // Images whose img_src is blank are dropped via normalizeUrl's null. Replies are parsed with
    // withReplies false, so the preview nests only one level deep.
    return Comment(
      rpid = rpid,
      root = obj.optLong("root", 0L),
      mid = obj.opt("mid")?.toString().orEmpty(),
      uname = member?.optString("uname", "").orEmpty(),
      avatar = normalizeUrl(member?.optString("avatar", "")).orEmpty(),
      message = content?.optString("message", "").orEmpty(),
      like = obj.optInt("like", 0),
      ctime = obj.optLong("ctime", 0L),
      replyCount = obj.optInt("rcount", 0),
      images = (0 until pictures.length()).mapNotNull { normalizeUrl(pictures.optJSONObject(it)?.optString("img_src", "")) },
      replies = if (withReplies) obj.optJSONArray("replies")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> parseOneComment(o, false) } }
      }.orEmpty() else emptyList(),
      action = obj.optInt("action", 0),
    )
  }

  companion object {
    /** 系统属性：如 http://127.0.0.1:8080，设置后所有 B 站域名改发到 base/<域名>/<路径>。 */
    const val BASE_PROPERTY = "melsanix.bili.base"

    /** 音乐分区及其子分区。 */
    val MUSIC_TID_SET: Set<Int> = setOf(3, 28, 29, 30, 31, 59, 130, 193, 194, 243, 244)

    private const val KEY_LOGIN_COOKIE = "login_cookie"
    private const val KEY_GUEST_COOKIE = "guest_cookie"
    private const val USER_AGENT =
      "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
    /**
     * parseBvid uses find, so the id may sit anywhere in the text, e.g. inside a video URL.
     */
    private val BVID = Regex("BV[0-9A-Za-z]{10}")
    /**
     * Group 1 is any host ending in bilibili.com. Group 2 is the rest, query included, and is
     * empty when there is no path.
     */
    private val BILI_URL = Regex("""https?://([A-Za-z0-9.-]*bilibili\.com)(/.*)?""")
    /**
     * Each entry is an index into the raw string built in signWbiQuery; only the first 32 picks
     * are kept.
     */
    private val MIXIN_KEY_TAB = intArrayOf(
      46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49, 33, 9, 42, 19, 29, 28, 14, 39,
      12, 38, 41, 13, 37, 48, 7, 16, 24, 55, 40, 61, 26, 17, 0, 1, 60, 51, 30, 4, 22, 25, 54, 21, 56, 59, 6, 63,
      57, 62, 11, 36, 20, 34, 44, 52,
    )

    /** 设置了 [BASE_PROPERTY] 时把 B 站地址改到本机；未设置时原样返回。 */
    internal fun localUrl(url: String): String {
      val base = System.getProperty(BASE_PROPERTY)?.trimEnd('/').orEmpty()
      if (base.isEmpty()) return url
      val m = BILI_URL.matchEntire(url) ?: return url
      return "$base/${m.groupValues[1]}${m.groupValues[2]}"
    }

    fun parseBvid(s: String): String? = BVID.find(s)?.value

    /**
     * Tags are removed first, and &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather than
     * "<".
     */
    fun stripHtml(s: String): String = s.replace(Regex("<[^>]*>"), "")
      .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
      .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&")

    /**
     * A blank or null input gives null. Protocol-relative URLs get https, and plain http is
     * upgraded only for hdslb.com hosts.
     */
    fun normalizeUrl(s: String?): String? {
      val t = s?.trim().orEmpty()
      return when {
        t.isEmpty() -> null
        t.startsWith("//") -> "https:$t"
        t.startsWith("http://") && t.contains("hdslb.com") -> "https://" + t.removePrefix("http://")
        else -> t
      }
    }

    /** "m:ss" 或 "h:mm:ss" 转毫秒；无法解析时为 0。 */
    fun parseDurationToMs(s: String): Long {
      // Each field is added to the running total times 60. "3:25" gives 205000 ms, "1:02:03" gives
      // 3723000 ms and "90" gives 90000 ms. An empty string splits into [""], which does not
      // parse, so it gives 0.
      val parts = s.trim().split(':')
      if (parts.any { it.toLongOrNull() == null }) return 0L
      return parts.fold(0L) { acc, p -> acc * 60 + p.toLong() } * 1000L
    }

    /**
     * URLEncoder writes spaces as '+', which is replaced by %20 before signing.
     */
    internal fun wbiEncode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Produces 32 lowercase hex characters, two per digest byte.
     */
    internal fun md5Hex(s: String): String =
      MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
  }
}
