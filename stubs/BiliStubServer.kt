// Stands in for the Bilibili web API (api.bilibili.com, s.search.bilibili.com) that BilibiliApi calls, and for
// Bilibili sign-in: GET /stub/login hands out the stub user's login cookies (SESSDATA, bili_jct, DedeUserID).
// Requests arrive as /<original host>/<path> through BilibiliApi's melsanix.bili.base setting. The catalogue
// (videos, uploaders with seasons/series, the stub user's favourite folders, comments, follows) comes from
// stubs/bili-catalog.json and is kept in memory; writes change it. Play URLs point at /media/<cid>.wav here.
package stubs

import com.melsanix.mobile.data.BilibiliApi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class BiliStubServer(catalogJson: String = loadCatalog()) : AutoCloseable {

    private class Video(
        val bvid: String, val aid: Long, val title: String, val mid: Long, val duration: Int, val tid: Int,
        val tname: String, val tags: List<String>, val view: Long, val pubdate: Long,
        val parts: List<Pair<String, Int>>, val bgm: JSONObject?,
    ) {
        /**
         * Here a page's cid is worked out from the aid, so aid 1001 gives cid 10011 for page 1 and
         * 10012 for page 2. Bilibili instead gives each page a cid of its own that does not follow
         * from the aid.
         */
        fun cid(page: Int) = aid * 10 + page
    }

    private class Up(
        val mid: Long, val name: String, val face: String, val sign: String, var follower: Long,
        val following: Long, val likeNum: Long, val seasons: List<JSONObject>, val series: List<JSONObject>,
    )

    private class FavItem(val aid: Long, val bvid: String, val title: String, val attr: Int)

    private class Fav(val id: Long, val title: String, val privacy: Int, val items: MutableList<FavItem>)

    private class Reply(
        val rpid: Long, val oid: Long, val root: Long, val parent: Long, val mid: Long, val message: String,
        var like: Int, val ctime: Long, val pictures: List<String>,
    )

    private val catalog = JSONObject(catalogJson)
    private val user = catalog.getJSONObject("user")
    private val userMid = user.getLong("mid")
    private val sessdata = user.getString("sessdata")
    private val biliJct = user.getString("bili_jct")
    private val imgKey = catalog.getJSONObject("wbi").getString("img_key")
    private val subKey = catalog.getJSONObject("wbi").getString("sub_key")

    private val ups = LinkedHashMap<Long, Up>()
    private val videos = mutableListOf<Video>()
    private val folders = mutableListOf<Fav>()
    private val follows = mutableSetOf<Long>()
    private val replies = mutableListOf<Reply>()
    /** The comments the stub user liked (reply/action); each also counts in its reply's like. */
    private val likedReplies = mutableSetOf<Long>()
    private var nextRpid = 880001L
    private val lock = Any()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /** Paths of the requests served, in order (e.g. "/api.bilibili.com/x/v3/fav/resource/batch-del"). */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        load()
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", e.toString().toByteArray())
            }
        }
        server.executor = executor
    }

    fun start(): BiliStubServer = apply { server.start() }

    /** Points the app's BilibiliApi at this server (the melsanix.bili.base setting). */
    fun install(): BiliStubServer = apply { System.setProperty(BilibiliApi.BASE_PROPERTY, baseUrl) }

    override fun close() {
        if (System.getProperty(BilibiliApi.BASE_PROPERTY) == baseUrl) System.clearProperty(BilibiliApi.BASE_PROPERTY)
        server.stop(0)
        executor.shutdownNow()
    }

    private fun load() {
        val upArr = catalog.getJSONArray("uploaders")
        for (i in 0 until upArr.length()) {
            val u = upArr.getJSONObject(i)
            ups[u.getLong("mid")] = Up(
                u.getLong("mid"), u.getString("name"), u.getString("face"), u.getString("sign"),
                u.getLong("follower"), u.getLong("following"), u.getLong("like_num"),
                objects(u.optJSONArray("seasons")), objects(u.optJSONArray("series")),
            )
        }
        for (v in objects(catalog.getJSONArray("videos"))) {
            val pages = objects(v.optJSONArray("pages")).map { it.getString("part") to it.getInt("duration") }
            videos += Video(
                v.getString("bvid"), v.getLong("aid"), v.getString("title"), v.getLong("mid"), v.getInt("duration"),
                v.getInt("tid"), v.getString("tname"), strings(v.getJSONArray("tags")), v.getLong("view"),
                v.getLong("pubdate"), pages.ifEmpty { listOf(v.getString("title") to v.getInt("duration")) },
                v.optJSONObject("bgm"),
            )
        }
        var invalidAid = 900001L
        for (f in objects(catalog.getJSONArray("folders"))) {
            val items = strings(f.getJSONArray("bvids")).mapNotNull { video(it) }
                .map { FavItem(it.aid, it.bvid, it.title, 0) }.toMutableList()
            val invalid = f.optJSONObject("invalid")
            for ((kind, attr) in listOf("hidden" to 1, "deleted" to 9)) {
                repeat(invalid?.optInt(kind, 0) ?: 0) {
                    val aid = invalidAid++
                    items += FavItem(aid, "BV1xx411c" + (aid % 1000).toString().padStart(3, '0'), "已失效视频", attr)
                }
            }
            folders += Fav(f.getLong("id"), f.getString("title"), 0, items)
        }
        val followArr = catalog.getJSONArray("follows")
        for (i in 0 until followArr.length()) follows += followArr.getLong(i)
        for (c in objects(catalog.getJSONArray("comments"))) {
            val root = addReply(c, c.getLong("aid"), 0L, 0L)
            for (r in objects(c.optJSONArray("replies"))) addReply(r, c.getLong("aid"), root.rpid, root.rpid)
        }
    }

    private fun addReply(c: JSONObject, oid: Long, root: Long, parent: Long): Reply =
        Reply(
            nextRpid++, oid, root, parent, c.getLong("mid"), c.getString("message"), c.optInt("like", 0),
            c.optLong("ctime", 0L), strings(c.optJSONArray("pictures")),
        ).also { replies += it }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        requests += path
        val rawQuery = ex.requestURI.rawQuery.orEmpty()
        val q = parseForm(rawQuery)
        val form = if (ex.requestMethod == "POST") parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        val ck = parseCookies(ex.requestHeaders.getFirst("Cookie"))
        when {
            path == "/stub/login" ->
                send(ex, 200, "text/plain; charset=utf-8", "SESSDATA=$sessdata; bili_jct=$biliJct; DedeUserID=$userMid".toByteArray())
            path.startsWith("/media/") && path.endsWith(".wav") ->
                send(ex, 200, "audio/wav", wav(path.removePrefix("/media/").removeSuffix(".wav").toLongOrNull() ?: 0L))
            path == "/s.search.bilibili.com/main/suggest" -> json(ex, suggest(q["term"].orEmpty()))
            path.startsWith("/api.bilibili.com/") ->
                json(ex, synchronized(lock) { api(path.removePrefix("/api.bilibili.com"), q, form, ck, rawQuery) })
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun api(p: String, q: Map<String, String>, form: Map<String, String>, ck: Map<String, String>, raw: String): JSONObject {
        val guest = !ck["buvid3"].isNullOrBlank()
        return when (p) {
            "/x/frontend/finger/spi" -> ok(JSONObject().put("b_3", "${UUID.randomUUID()}infoc").put("b_4", UUID.randomUUID().toString()))
            "/x/web-interface/nav" -> nav(ck)
            // The plain search and the old reply list turn away requests without the guest cookie.
            "/x/web-interface/search/type" -> if (!guest) err(-412, "请求被拦截") else searchType(q)
            "/x/web-interface/wbi/search/type" -> wbiError(raw) ?: searchType(q)
            "/x/web-interface/search/all/v2" -> searchAll(q)
            "/x/web-interface/view" -> view(q)
            "/x/web-interface/archive/related" -> related(q)
            "/x/web-interface/ranking/v2" -> ranking(q)
            "/x/web-interface/view/detail/tag" -> detailTags(q)
            "/x/web-interface/player/v2" -> playerV2(q)
            "/x/player/playurl" -> playUrl(q)
            "/x/web-interface/card" -> card(q, ck)
            "/x/relation/stat" -> up(q["vmid"])?.let { ok(JSONObject().put("mid", it.mid).put("follower", it.follower).put("following", it.following)) } ?: err(-404, "用户不存在")
            "/x/space/acc/info" -> up(q["mid"])?.let { ok(JSONObject().put("mid", it.mid).put("name", it.name).put("face", it.face).put("sign", it.sign)) } ?: err(-404, "用户不存在")
            "/x/relation" -> if (!loggedIn(ck)) err(-101, "账号未登录") else relation(q)
            "/x/relation/modify" -> writeError(ck, form) ?: modifyRelation(form)
            "/x/polymer/web-space/seasons_series_list" -> seasonsSeries(q)
            "/x/polymer/web-space/seasons_archives_list" -> archives(q, "season_id", "seasons", q["page_num"], q["page_size"])
            "/x/series/archives" -> archives(q, "series_id", "series", q["pn"], q["ps"])
            "/x/space/wbi/arc/search" -> wbiError(raw) ?: upArchives(q)
            "/x/v3/fav/folder/created/list-all" -> if (!loggedIn(ck)) err(-101, "账号未登录") else favFolders(q)
            "/x/v3/fav/resource/list" -> if (!loggedIn(ck)) err(-101, "账号未登录") else favList(q)
            "/x/v3/fav/resource/deal" -> writeError(ck, form) ?: favDeal(form)
            "/x/v3/fav/folder/add" -> writeError(ck, form) ?: favAdd(form)
            "/x/v3/fav/resource/batch-del" -> writeError(ck, form) ?: favBatchDel(form)
            "/x/v3/fav/resource/clean" -> writeError(ck, form) ?: favClean(form)
            "/x/v2/reply" -> if (!guest) err(-412, "请求被拦截") else replyPage(q)
            "/x/v2/reply/main" -> replyMain(q)
            "/x/v2/reply/reply" -> replyReplies(q)
            "/x/v2/reply/add" -> writeError(ck, form) ?: replyAdd(form)
            "/x/v2/reply/action" -> writeError(ck, form) ?: replyAction(form)
            else -> err(-404, "啥都木有")
        }
    }

    // ---- login, csrf, wbi ----

    private fun loggedIn(ck: Map<String, String>) = ck["SESSDATA"] == sessdata

    /** Write calls need the session and a csrf equal to the bili_jct cookie, as Bilibili checks them. */
    private fun writeError(ck: Map<String, String>, form: Map<String, String>): JSONObject? = when {
        !loggedIn(ck) -> err(-101, "账号未登录")
        form["csrf"].isNullOrBlank() || form["csrf"] != ck["bili_jct"] || form["csrf"] != biliJct -> err(-111, "csrf 校验失败")
        else -> null
    }

    private fun mixinKey(): String = (imgKey + subKey).let { raw -> MIXIN_KEY_TAB.map { raw[it] }.joinToString("").take(32) }

    /** Checks w_rid = md5(query without w_rid + mixin key) and that wts is present. */
    private fun wbiError(raw: String): JSONObject? {
        val parts = raw.split('&')
        val wRid = parts.firstOrNull { it.startsWith("w_rid=") }?.substringAfter('=')
        val rest = parts.filterNot { it.startsWith("w_rid=") }.joinToString("&")
        // WBI signing sorts the parameters by key before hashing them with the mixin key. This
        // check instead hashes the raw query in the order and encoding it arrived, so a request
        // passes here only if its parameters are sent in the same order they were signed.
        if (wRid == null || parts.none { it.startsWith("wts=") } || md5(rest + mixinKey()) != wRid) return err(-403, "访问权限不足")
        return null
    }

    private fun nav(ck: Map<String, String>): JSONObject {
        val data = JSONObject().put("isLogin", loggedIn(ck)).put(
            "wbi_img",
            JSONObject().put("img_url", "https://i0.hdslb.com/bfs/wbi/$imgKey.png").put("sub_url", "https://i0.hdslb.com/bfs/wbi/$subKey.png"),
        )
        if (!loggedIn(ck)) return err(-101, "账号未登录").put("data", data)
        return ok(data.put("mid", userMid).put("uname", user.getString("name")).put("face", https(user.getString("face"))))
    }

    // ---- search ----

    private fun matches(v: Video, keyword: String): Boolean {
        val tokens = keyword.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val hay = listOf(v.title, ups[v.mid]?.name.orEmpty(), v.tags.joinToString(" ")).joinToString(" ").lowercase()
        return tokens.isNotEmpty() && tokens.all { hay.contains(it) }
    }

    private fun search(keyword: String, order: String, tids: Int): List<Video> {
        val found = videos.filter { matches(it, keyword) }
            .filter { tids <= 0 || it.tid == tids || (tids == 3 && it.tid in MUSIC_CHILDREN) }
        return when (order) {
            "click" -> found.sortedByDescending { it.view }
            "pubdate" -> found.sortedByDescending { it.pubdate }
            else -> found.sortedWith(compareByDescending<Video> { it.title.lowercase().contains(keyword.lowercase()) }.thenByDescending { it.view })
        }
    }

    private fun searchItem(v: Video, keyword: String): JSONObject {
        var title = v.title
        for (t in keyword.split(Regex("\\s+")).filter { it.isNotBlank() }) {
            title = title.replace(t, "<em class=\"keyword\">$t</em>", ignoreCase = true)
        }
        return JSONObject().put("type", "video").put("bvid", v.bvid).put("aid", v.aid).put("title", title)
            .put("author", ups[v.mid]?.name.orEmpty()).put("mid", v.mid).put("pic", pic(v)).put("duration", mmss(v.duration))
            .put("typeid", v.tid.toString()).put("typename", v.tname).put("tag", v.tags.joinToString(","))
    }

    private fun searchType(q: Map<String, String>): JSONObject {
        val kw = q["keyword"].orEmpty()
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val ps = q["page_size"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val all = search(kw, q["order"].orEmpty(), q["tids"]?.toIntOrNull() ?: 0)
        val items = all.drop((page - 1) * ps).take(ps).map { searchItem(it, kw) }
        return ok(
            JSONObject().put("page", page).put("pagesize", ps).put("numResults", all.size)
                .put("numPages", (all.size + ps - 1) / ps).put("result", JSONArray(items)),
        )
    }

    private fun searchAll(q: Map<String, String>): JSONObject {
        val kw = q["keyword"].orEmpty()
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val all = search(kw, "totalrank", 0)
        val items = all.drop((page - 1) * 20).take(20).map { searchItem(it, kw) }
        val groups = JSONArray()
            .put(JSONObject().put("result_type", "bili_user").put("data", JSONArray()))
            .put(JSONObject().put("result_type", "video").put("data", JSONArray(items)))
        return ok(JSONObject().put("page", page).put("pagesize", 20).put("numResults", all.size).put("numPages", (all.size + 19) / 20).put("result", groups))
    }

    /** Titles that contain the term, else titles sharing most of its words. */
    private fun suggest(term: String): JSONObject {
        val t = term.trim().lowercase()
        val words = t.split(Regex("\\s+")).filter { it.isNotBlank() }
        val scored = synchronized(lock) { videos.toList() }.map { v ->
            val title = v.title.lowercase()
            v to if (t.isNotEmpty() && title.contains(t)) 100 else words.count { title.contains(it) }
        }.filter { it.second > 0 }.sortedWith(compareByDescending<Pair<Video, Int>> { it.second }.thenByDescending { it.first.view })
        val tags = JSONArray()
        for ((v, _) in scored.take(10)) {
            tags.put(JSONObject().put("value", v.title).put("name", v.title.replace(term.trim(), "<em class=\"suggest_high_light\">${term.trim()}</em>")))
        }
        return JSONObject().put("code", 0).put("result", JSONObject().put("tag", tags))
    }

    // ---- videos ----

    private fun video(bvid: String?): Video? = videos.firstOrNull { it.bvid == bvid }

    private fun videoOf(q: Map<String, String>): Video? =
        video(q["bvid"]) ?: q["aid"]?.toLongOrNull()?.let { aid -> videos.firstOrNull { it.aid == aid } }

    private fun owner(v: Video) = JSONObject().put("mid", v.mid).put("name", ups[v.mid]?.name.orEmpty()).put("face", https(ups[v.mid]?.face.orEmpty()))

    private fun view(q: Map<String, String>): JSONObject {
        val v = videoOf(q) ?: return err(-404, "啥都木有")
        val pages = JSONArray()
        v.parts.forEachIndexed { i, (part, dur) ->
            pages.put(JSONObject().put("cid", v.cid(i + 1)).put("page", i + 1).put("part", part).put("duration", dur))
        }
        return ok(
            JSONObject().put("bvid", v.bvid).put("aid", v.aid).put("title", v.title).put("pic", pic(v))
                .put("duration", v.parts.sumOf { it.second }).put("tid", v.tid).put("tname", v.tname).put("cid", v.cid(1))
                .put("owner", owner(v)).put("pages", pages).put("ugc_season", ugcSeason(v)),
        )
    }

    /** The season (合集) of the uploader that holds this video, as the view answer carries it; null when none does. */
    private fun ugcSeason(v: Video): JSONObject? = ups[v.mid]?.seasons?.firstOrNull { v.bvid in strings(it.getJSONArray("bvids")) }
        ?.let { JSONObject().put("id", it.getLong("season_id")).put("title", it.getString("name")).put("mid", v.mid) }

    /** Videos sharing tags with this one, most shared tags first. */
    private fun related(q: Map<String, String>): JSONObject {
        val v = video(q["bvid"]) ?: return err(-404, "啥都木有")
        val list = videos.filter { it !== v }.map { it to it.tags.count { t -> t in v.tags } }.filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Video, Int>> { it.second }.thenByDescending { it.first.view }).map { it.first }
        val arr = JSONArray()
        for (r in list) {
            arr.put(
                JSONObject().put("bvid", r.bvid).put("aid", r.aid).put("title", r.title).put("pic", pic(r))
                    .put("duration", r.parts.sumOf { it.second }).put("tid", r.tid).put("tname", r.tname)
                    .put("owner", owner(r)).put("tag", r.tags.joinToString(",")),
            )
        }
        return ok(arr)
    }

    /** The ranking of a zone (rid; the music zone 3 takes in its child zones, 0 all videos): most viewed first. */
    private fun ranking(q: Map<String, String>): JSONObject {
        val rid = q["rid"]?.toIntOrNull() ?: 0
        val arr = JSONArray()
        for (v in videos.filter { rid <= 0 || it.tid == rid || (rid == 3 && it.tid in MUSIC_CHILDREN) }.sortedByDescending { it.view }) {
            arr.put(
                JSONObject().put("bvid", v.bvid).put("aid", v.aid).put("cid", v.cid(1)).put("title", v.title).put("pic", pic(v))
                    .put("duration", v.parts.sumOf { it.second }).put("tid", v.tid).put("tname", v.tname)
                    .put("owner", owner(v)).put("stat", JSONObject().put("view", v.view)),
            )
        }
        return ok(JSONObject().put("note", "根据稿件内容质量、近期的数据综合展示").put("list", arr))
    }

    private fun detailTags(q: Map<String, String>): JSONObject {
        val v = video(q["bvid"]) ?: return err(-404, "啥都木有")
        val arr = JSONArray()
        val bgm = v.bgm
        if (bgm != null && bgm.optBoolean("tagged")) {
            arr.put(
                JSONObject().put("tag_name", "发现《${bgm.getString("title")}》${bgm.getString("artist")}")
                    .put("tag_type", "bgm").put("music_id", bgm.getString("music_id")),
            )
        }
        for (t in v.tags) arr.put(JSONObject().put("tag_name", t).put("tag_type", "old_channel").put("music_id", ""))
        return ok(arr)
    }

    private fun playerV2(q: Map<String, String>): JSONObject {
        val v = video(q["bvid"]) ?: return err(-404, "啥都木有")
        if (v.parts.indices.none { v.cid(it + 1).toString() == q["cid"] }) return err(-400, "请求错误")
        val data = JSONObject().put("bvid", v.bvid).put("cid", q["cid"]?.toLong())
        v.bgm?.let { data.put("bgm_info", JSONObject().put("music_id", it.getString("music_id")).put("music_title", it.getString("title"))) }
        return ok(data)
    }

    private fun playUrl(q: Map<String, String>): JSONObject {
        val v = video(q["bvid"]) ?: return err(-404, "啥都木有")
        val cid = q["cid"]?.toLongOrNull()
        if (v.parts.indices.none { v.cid(it + 1) == cid }) return err(-400, "请求错误")
        fun stream(id: Int, bandwidth: Int) = "$baseUrl/media/$cid.wav?qn=$id".let {
            JSONObject().put("id", id).put("baseUrl", it).put("base_url", it).put("bandwidth", bandwidth)
        }
        // Bilibili's DASH answer lists audio-only and video-only streams as separate fragmented
        // MP4 files. Here all four entries, the two video ones included, point at the same WAV for
        // the cid and differ only in the qn query, which the media route ignores because it reads
        // just the path.
        val dash = JSONObject()
            .put("audio", JSONArray().put(stream(30280, 192000)).put(stream(30216, 64000)))
            .put("video", JSONArray().put(stream(80, 1_200_000)).put(stream(32, 500_000)))
        // The loudness of the audio served for this cid, measured on its samples, and the level to bring it to.
        val volume = JSONObject().put("measured_i", loudness(cid!!)).put("target_i", TARGET_LOUDNESS)
        return ok(JSONObject().put("quality", 80).put("dash", dash).put("volume", volume))
    }

    // ---- uploaders and follows ----

    private fun up(mid: String?): Up? = mid?.toLongOrNull()?.let { ups[it] }

    private fun card(q: Map<String, String>, ck: Map<String, String>): JSONObject {
        val u = up(q["mid"]) ?: return err(-404, "用户不存在")
        val card = JSONObject().put("mid", u.mid.toString()).put("name", u.name).put("face", https(u.face)).put("sign", u.sign)
            .put("fans", u.follower).put("attention", u.following).put("friend", u.following)
        return ok(
            JSONObject().put("card", card).put("following", loggedIn(ck) && u.mid in follows)
                .put("archive_count", videos.count { it.mid == u.mid }).put("follower", u.follower).put("like_num", u.likeNum),
        )
    }

    private fun relation(q: Map<String, String>): JSONObject {
        val fid = q["fid"]?.toLongOrNull() ?: return err(-400, "请求错误")
        return ok(JSONObject().put("mid", fid).put("attribute", if (fid in follows) 2 else 0))
    }

    private fun modifyRelation(form: Map<String, String>): JSONObject {
        val u = up(form["fid"]) ?: return err(-404, "用户不存在")
        return when (form["act"]) {
            "1" -> if (follows.add(u.mid)) ok(null).also { u.follower++ } else err(22014, "已经关注用户，无法重复关注")
            "2" -> ok(null).also { if (follows.remove(u.mid)) u.follower-- }
            else -> err(-400, "请求错误")
        }
    }

    private fun seasonsSeries(q: Map<String, String>): JSONObject {
        val u = up(q["mid"]) ?: return err(-404, "用户不存在")
        val page = q["page_num"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val ps = q["page_size"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val entries = u.seasons.map { true to it } + u.series.map { false to it }
        val seasons = JSONArray()
        val series = JSONArray()
        for ((isSeason, e) in entries.drop((page - 1) * ps).take(ps)) {
            val meta = JSONObject().put("name", e.getString("name")).put("cover", e.getString("cover"))
                .put("total", e.getJSONArray("bvids").length()).put("mid", u.mid)
            if (isSeason) seasons.put(JSONObject().put("meta", meta.put("season_id", e.getLong("season_id"))))
            else series.put(JSONObject().put("meta", meta.put("series_id", e.getLong("series_id"))))
        }
        return ok(
            JSONObject().put(
                "items_lists",
                JSONObject().put("seasons_list", seasons).put("series_list", series)
                    .put("page", JSONObject().put("page_num", page).put("page_size", ps).put("total", entries.size)),
            ),
        )
    }

    private fun archives(q: Map<String, String>, idKey: String, listKey: String, pn: String?, psRaw: String?): JSONObject {
        val u = up(q["mid"]) ?: return err(-404, "用户不存在")
        val group = (if (listKey == "seasons") u.seasons else u.series).firstOrNull { it.getLong(idKey).toString() == q[idKey] }
            ?: return err(-404, "合集不存在")
        val page = pn?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val ps = psRaw?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val all = strings(group.getJSONArray("bvids")).mapNotNull { video(it) }
        val arr = JSONArray()
        for (v in all.drop((page - 1) * ps).take(ps)) {
            arr.put(JSONObject().put("aid", v.aid).put("bvid", v.bvid).put("title", v.title).put("pic", pic(v)).put("duration", v.duration))
        }
        return ok(JSONObject().put("archives", arr).put("page", JSONObject().put("page_num", page).put("page_size", ps).put("total", all.size)))
    }

    private fun upArchives(q: Map<String, String>): JSONObject {
        val u = up(q["mid"]) ?: return err(-404, "用户不存在")
        val page = q["pn"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val ps = q["ps"]?.toIntOrNull()?.coerceIn(1, 50) ?: 30
        val all = videos.filter { it.mid == u.mid }
            .sortedByDescending { if (q["order"] == "click") it.view else it.pubdate }
        val vlist = JSONArray()
        for (v in all.drop((page - 1) * ps).take(ps)) {
            vlist.put(
                JSONObject().put("aid", v.aid).put("bvid", v.bvid).put("title", v.title).put("pic", pic(v))
                    .put("length", mmss(v.parts.sumOf { it.second })).put("author", u.name).put("mid", u.mid).put("typeid", v.tid),
            )
        }
        return ok(JSONObject().put("list", JSONObject().put("vlist", vlist)).put("page", JSONObject().put("pn", page).put("ps", ps).put("count", all.size)))
    }

    // ---- favourites (all folders belong to the stub user) ----

    private fun fav(id: String?): Fav? = folders.firstOrNull { it.id.toString() == id }

    private fun favFolders(q: Map<String, String>): JSONObject {
        val list = JSONArray()
        if (q["up_mid"] == userMid.toString()) {
            for (f in folders) {
                list.put(JSONObject().put("id", f.id).put("fid", f.id / 100).put("mid", userMid).put("title", f.title).put("media_count", f.items.size))
            }
        }
        return ok(JSONObject().put("count", list.length()).put("list", list))
    }

    private fun favList(q: Map<String, String>): JSONObject {
        val f = fav(q["media_id"]) ?: return err(-404, "收藏夹不存在")
        val page = q["pn"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val ps = q["ps"]?.toIntOrNull() ?: 20
        if (ps !in 1..40) return err(-400, "请求错误")
        val medias = JSONArray()
        for (item in f.items.drop((page - 1) * ps).take(ps)) {
            val v = if (item.attr == 0) video(item.bvid) else null
            medias.put(
                JSONObject().put("id", item.aid).put("type", 2).put("title", item.title).put("attr", item.attr)
                    .put("cover", v?.let { pic(it) } ?: "//i0.hdslb.com/bfs/archive/invalid.jpg")
                    .put("duration", v?.parts?.sumOf { it.second } ?: 0).put("page", v?.parts?.size ?: 1)
                    .put("upper", JSONObject().put("mid", v?.mid ?: 0).put("name", v?.let { ups[it.mid]?.name }.orEmpty()))
                    .put("bvid", item.bvid).put("bv_id", item.bvid),
            )
        }
        val info = JSONObject().put("id", f.id).put("title", f.title).put("media_count", f.items.size)
            .put("upper", JSONObject().put("mid", userMid).put("name", user.getString("name")))
        return ok(JSONObject().put("info", info).put("medias", medias).put("has_more", page * ps < f.items.size))
    }

    private fun favDeal(form: Map<String, String>): JSONObject {
        val v = videos.firstOrNull { it.aid.toString() == form["rid"] } ?: return err(-404, "稿件不存在")
        val add = form["add_media_ids"].orEmpty().split(',').filter { it.isNotBlank() }
        val del = form["del_media_ids"].orEmpty().split(',').filter { it.isNotBlank() }
        if ((add + del).any { fav(it) == null }) return err(-404, "收藏夹不存在")
        for (id in add) fav(id)!!.items.let { items -> if (items.none { it.aid == v.aid }) items.add(0, FavItem(v.aid, v.bvid, v.title, 0)) }
        for (id in del) fav(id)!!.items.removeAll { it.aid == v.aid }
        return ok(JSONObject().put("prompt", false))
    }

    private fun favAdd(form: Map<String, String>): JSONObject {
        val title = form["title"].orEmpty().trim()
        if (title.isEmpty()) return err(-400, "标题不能为空")
        val f = Fav((folders.maxOfOrNull { it.id } ?: 7000L) + 1, title, form["privacy"]?.toIntOrNull() ?: 0, mutableListOf())
        folders += f
        return ok(JSONObject().put("id", f.id).put("fid", f.id / 100).put("mid", userMid).put("title", f.title).put("media_count", 0))
    }

    private fun favBatchDel(form: Map<String, String>): JSONObject {
        val f = fav(form["media_id"]) ?: return err(-404, "收藏夹不存在")
        val aids = form["resources"].orEmpty().split(',').mapNotNull { it.substringBefore(':').toLongOrNull() }.toSet()
        f.items.removeAll { it.aid in aids }
        return ok(null)
    }

    /** The official clean drops what the uploader deleted (attr 9); hidden items (attr 1) stay. */
    private fun favClean(form: Map<String, String>): JSONObject {
        val f = fav(form["media_id"]) ?: return err(-404, "收藏夹不存在")
        f.items.removeAll { it.attr == 9 }
        return ok(null)
    }

    // ---- comments ----

    private fun replyJson(r: Reply, withSub: Boolean): JSONObject {
        val name = if (r.mid == userMid) user.getString("name") else ups[r.mid]?.name.orEmpty()
        val face = if (r.mid == userMid) user.getString("face") else ups[r.mid]?.face.orEmpty()
        val subs = replies.filter { it.root == r.rpid }
        val o = JSONObject().put("rpid", r.rpid).put("oid", r.oid).put("mid", r.mid).put("root", r.root).put("parent", r.parent)
            .put("ctime", r.ctime).put("like", r.like).put("rcount", subs.size)
            .put("member", JSONObject().put("mid", r.mid.toString()).put("uname", name).put("avatar", https(face)))
            .put("content", JSONObject().put("message", r.message).put("pictures", JSONArray(r.pictures.map { JSONObject().put("img_src", https(it)) })))
        o.put("action", if (r.rpid in likedReplies) 1 else 0)
        if (withSub) o.put("replies", JSONArray(subs.sortedBy { it.ctime }.take(3).map { replyJson(it, false) }))
        return o
    }

    private fun topReplies(q: Map<String, String>): List<Reply>? {
        val oid = q["oid"]?.toLongOrNull() ?: return null
        if (videos.none { it.aid == oid }) return null
        return replies.filter { it.oid == oid && it.root == 0L }
    }

    private fun replyPage(q: Map<String, String>): JSONObject {
        val all = topReplies(q) ?: return err(-404, "啥都木有")
        val sorted = if (q["sort"] == "0") all.sortedByDescending { it.ctime } else all.sortedByDescending { it.like }
        val ps = q["ps"]?.toIntOrNull()?.coerceIn(1, 49) ?: 20
        val pn = q["pn"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val acount = replies.count { it.oid == all.firstOrNull()?.oid }
        return ok(
            JSONObject().put("page", JSONObject().put("num", pn).put("size", ps).put("count", all.size).put("acount", acount))
                .put("replies", JSONArray(sorted.drop((pn - 1) * ps).take(ps).map { replyJson(it, true) })),
        )
    }

    /** Cursor paging: next=0 is the first page and each answer names the next one. */
    private fun replyMain(q: Map<String, String>): JSONObject {
        val all = topReplies(q) ?: return err(-404, "啥都木有")
        val sorted = if (q["mode"] == "2") all.sortedByDescending { it.ctime } else all.sortedByDescending { it.like }
        val ps = q["ps"]?.toIntOrNull()?.coerceIn(1, 49) ?: 20
        val page = (q["next"]?.toIntOrNull() ?: 0).coerceAtLeast(1)
        val cursor = JSONObject().put("is_begin", page == 1).put("next", page + 1).put("is_end", page * ps >= sorted.size)
            .put("all_count", replies.count { r -> all.any { it.oid == r.oid } })
        return ok(JSONObject().put("cursor", cursor).put("replies", JSONArray(sorted.drop((page - 1) * ps).take(ps).map { replyJson(it, true) })))
    }

    private fun replyReplies(q: Map<String, String>): JSONObject {
        val root = replies.firstOrNull { it.rpid.toString() == q["root"] && it.oid.toString() == q["oid"] }
            ?: return err(12022, "已经被删除了")
        val subs = replies.filter { it.root == root.rpid }.sortedBy { it.ctime }
        val ps = q["ps"]?.toIntOrNull()?.coerceIn(1, 49) ?: 10
        val pn = q["pn"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return ok(
            JSONObject().put("root", replyJson(root, false)).put("page", JSONObject().put("num", pn).put("size", ps).put("count", subs.size))
                .put("replies", JSONArray(subs.drop((pn - 1) * ps).take(ps).map { replyJson(it, false) })),
        )
    }

    private fun replyAdd(form: Map<String, String>): JSONObject {
        val oid = form["oid"]?.toLongOrNull()
        if (oid == null || videos.none { it.aid == oid }) return err(-404, "啥都木有")
        val message = form["message"].orEmpty().trim()
        if (message.isEmpty()) return err(-400, "请求错误")
        val root = form["root"]?.toLongOrNull() ?: 0L
        val parent = form["parent"]?.toLongOrNull() ?: 0L
        if (root != 0L && replies.none { it.rpid == root && it.oid == oid }) return err(12022, "已经被删除了")
        val r = Reply(nextRpid++, oid, root, if (root == 0L) 0L else parent.takeIf { it != 0L } ?: root, userMid, message, 0, System.currentTimeMillis() / 1000, emptyList())
        replies += r
        return ok(JSONObject().put("rpid", r.rpid).put("rpid_str", r.rpid.toString()).put("reply", replyJson(r, false)))
    }

    /** Likes (action=1) or takes back the like (action=0) of one comment; liking twice changes nothing. */
    private fun replyAction(form: Map<String, String>): JSONObject {
        val r = replies.firstOrNull { it.rpid.toString() == form["rpid"] && it.oid.toString() == form["oid"] }
            ?: return err(12022, "已经被删除了")
        when (form["action"]) {
            "1" -> if (likedReplies.add(r.rpid)) r.like++
            "0" -> if (likedReplies.remove(r.rpid)) r.like--
            else -> return err(-400, "请求错误")
        }
        return ok(null)
    }

    // ---- helpers ----

    private fun ok(data: Any?) = JSONObject().put("code", 0).put("message", "0").put("ttl", 1).put("data", data ?: JSONObject.NULL)

    private fun err(code: Int, message: String) = JSONObject().put("code", code).put("message", message).put("ttl", 1)

    private fun pic(v: Video) = "//i0.hdslb.com/bfs/archive/${v.bvid.lowercase()}.jpg"

    private fun https(url: String) = if (url.startsWith("//")) "https:$url" else url

    private fun mmss(sec: Int) = "${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"

    private fun json(ex: HttpExchange, body: JSONObject) = send(ex, 200, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** 16-bit mono samples of 3 seconds (or `melsanix.stub.seconds`) whose tone and level depend on the cid. */
    private fun pcm(cid: Long): ShortArray {
        // Bilibili serves the uploaded recording, but here every cid gets a pure sine tone. For
        // example, cid 10011 (10011 % 12 = 3, 10011 % 7 = 1) plays at 220 + 3·40 = 340 Hz with
        // amplitude 3000 + 1·2000 = 5000.
        val samples = RATE * (System.getProperty("melsanix.stub.seconds")?.toIntOrNull() ?: 3)
        val hz = 220.0 + (cid % 12) * 40
        val amplitude = 3000 + (cid % 7) * 2000
        return ShortArray(samples) { (sin(2 * PI * hz * it / RATE) * amplitude).toInt().toShort() }
    }

    /** The loudness of [cid]'s samples in dB of full scale (their RMS level, unweighted and ungated), to 0.1 dB. */
    private fun loudness(cid: Long): Double {
        val pcm = pcm(cid)
        val meanSquare = pcm.sumOf { it.toDouble() * it / (32768.0 * 32768.0) } / pcm.size
        return Math.round(100 * log10(meanSquare)) / 10.0
    }

    /** A 16-bit mono PCM WAV of [pcm]'s samples. */
    private fun wav(cid: Long): ByteArray {
        val pcm = pcm(cid)
        val samples = pcm.size
        val out = ByteArrayOutputStream(44 + samples * 2)
        fun int32(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun int16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.write("RIFF".toByteArray()); int32(36 + samples * 2); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int32(16); int16(1); int16(1); int32(RATE); int32(RATE * 2); int16(2); int16(16)
        out.write("data".toByteArray()); int32(samples * 2)
        for (sample in pcm) int16(sample.toInt())
        return out.toByteArray()
    }

    companion object {
        private const val RATE = 16_000
        private const val TARGET_LOUDNESS = -16.0

        private val MUSIC_CHILDREN = setOf(28, 29, 30, 31, 59, 130, 193, 194, 243, 244)

        private val MIXIN_KEY_TAB = intArrayOf(
            46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49, 33, 9, 42, 19, 29, 28, 14, 39,
            12, 38, 41, 13, 37, 48, 7, 16, 24, 55, 40, 61, 26, 17, 0, 1, 60, 51, 30, 4, 22, 25, 54, 21, 56, 59, 6, 63,
            57, 62, 11, 36, 20, 34, 44, 52,
        )

        /** The catalogue from the test class path (/stubs/bili-catalog.json), else from stubs/ in the project. */
        fun loadCatalog(): String =
            BiliStubServer::class.java.getResourceAsStream("/stubs/bili-catalog.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: File("stubs/bili-catalog.json").readText()

        private fun objects(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

        private fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

        private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

        private fun parseCookies(header: String?): Map<String, String> = header.orEmpty().split(';').filter { it.contains('=') }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

        private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
