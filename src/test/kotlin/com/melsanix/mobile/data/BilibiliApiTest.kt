/*
 * Runs the app's BilibiliApi against a BiliStubServer that @Before starts and installs and @After
 * closes, covering search, video parts, favourite folders, comments, uploader pages, follows, BGM
 * tags, play URLs, login and cookies. Each test calls the suspend methods inside runBlocking and
 * asserts on the titles, ids and counts the server's catalog yields. Some tests read stub.requests
 * to see which endpoint was hit, and one rebuilds the server from an edited catalog partway
 * through. Tests that write call signIn first; writesNeedLoginAndMatchingCsrf shows what those
 * calls return without it.
 */
package com.melsanix.mobile.data

import android.webkit.CookieManager
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.domain.Track
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BiliStubServer

@RunWith(RobolectricTestRunner::class)
class BilibiliApiTest {
    /**
     * Built per test and replaced once more inside favTracksReadsUpToMaxPagesOfAFolder, so it is
     * lateinit rather than a val.
     */
    private lateinit var stub: BiliStubServer
    /**
     * A getter, not a stored value: each read goes back to MelsanixApp.instance, so the test
     * always talks to whatever biliApi the current app holds.
     */
    private val api get() = MelsanixApp.instance.biliApi

    @Before fun startStub() { stub = BiliStubServer().start().install() }

    @After fun stopStub() = stub.close()

    /**
     * Builds a Track whose id and bvid are the same BV id and whose title is empty, for calls that
     * need nothing but the BV id.
     */
    private fun track(bvid: String) = Track(id = bvid, title = "", bvid = bvid)

    @Test
    fun searchMusicKeepsTheMusicZone() = runBlocking {
        api.ensureGuestCookies()
        val found = api.searchMusic("夏夜", 12)
        assertEquals(listOf("南风乐队《夏夜晚风》乐队版", "【原创】夏夜晚风", "【电音】夏夜霓虹 Remix"), found.map { it.title })
        val first = found.first()
        assertEquals("南风乐队" to "3002", first.artist to first.ownerMid)
        // Durations come back in milliseconds: 276_000 ms is 4 min 36 s.
        assertEquals(276_000L, first.durationMs)
        assertEquals(listOf("现场", "乐队", "夏天"), first.tags)
    }

    @Test
    fun searchPagesAndSuggestions() = runBlocking {
        // Page size 2 over three results: page 1 holds two items and reports more, while page 2
        // holds one and does not.
        val p1 = api.searchPage("钢琴", 1, 2, "totalrank", true)
        val p2 = api.searchPage("钢琴", 2, 2, "totalrank", true)
        assertEquals(3, p1.numResults)
        assertTrue(p1.hasMore)
        assertFalse(p2.hasMore)
        // Three distinct ids across both pages means the pages neither overlap nor drop a result.
        assertEquals(3, (p1.tracks + p2.tracks).map { it.id }.distinct().size)
        assertEquals(listOf("钢琴改编：远方的灯", "钢琴改编：月光小夜曲", "钢琴改编：海边的信"), api.searchSuggestTerms("钢琴改编", 6))
    }

    @Test
    fun searchFallsBackThroughWbiSuggestionsAndStrippedPunctuation() = runBlocking {
        // No guest cookie: the plain endpoint is turned away, the signed one answers.
        assertEquals(listOf("BV1Ab4y1C7e1"), api.searchPage("霓虹城市", 1, 20, "totalrank", false).tracks.map { it.id })
        // Recorded paths start with the host as their first segment, so this checks that the
        // signed wbi search endpoint was really called.
        assertTrue(stub.requests.contains("/api.bilibili.com/x/web-interface/wbi/search/type"))
        // No video has both words; a suggested title does.
        val bySuggestion = api.searchPage("夏夜晚风 现场版", 1, 20, "totalrank", true)
        // resultKeyword reports the keyword that produced the tracks, here a suggested title
        // rather than the typed query.
        assertEquals("南风乐队《夏夜晚风》乐队版", bySuggestion.resultKeyword)
        // With the punctuation stripped, the joined words become the keyword that matches.
        assertEquals("夏夜晚风", api.searchPage("夏夜,晚风!", 1, 20, "totalrank", true).resultKeyword)
        // The same punctuated query with the last argument false returns no tracks, so the
        // fallback above depends on that argument.
        assertTrue(api.searchPage("夏夜,晚风!", 1, 20, "totalrank", false).tracks.isEmpty())
        // A BV id opens the video's parts.
        assertEquals(3, api.searchPage("https://b23.tv/BV1Ab4y1C7d3", 4, 20, "totalrank", true).tracks.size)
    }

    @Test
    fun videoPartsAndRelatedVideos() = runBlocking {
        val parts = api.listArchiveParts("BV1Ab4y1C7d3")
        assertEquals(listOf("前奏与主歌", "副歌", "间奏与尾声"), parts.map { it.title })
        assertEquals(listOf("1700031", "1700032", "1700033"), parts.map { it.cid })
        // pageCount on a part gives the whole video's count of parts (3), not the part's own
        // position.
        assertEquals(3, parts.first().pageCount)
        val related = api.relatedTracks("BV1Ab4y1C7d1", 3)
        assertEquals(listOf("BV1Ab4y1C7d2", "BV1Ab4y1C7d3", "BV1Ab4y1C7d7"), related.map { it.id })
        assertEquals("林七音乐", related.first().artist)
    }

    @Test
    fun favouriteFoldersListPageAddCreateAndDelete() = runBlocking {
        // Across this API, write calls report success as null and failure as a message string;
        // signIn follows the same rule.
        assertNull(api.signIn())
        assertEquals(listOf("默认收藏夹", "通勤歌单", "旧收藏"), api.favFolders().map { it.title })
        val page1 = api.favTracksPage("7001", 1, 2, true)
        // Three tracks at page size 2: page 1 reports more and page 2 does not.
        assertEquals(3 to true, page1.total to page1.hasMore)
        assertFalse(api.favTracksPage("7001", 2, 2, true).hasMore)
        assertNull(api.addToFavFolder("7002", track("BV1Ab4y1C7d9")))
        assertEquals("钢琴改编：月光小夜曲", api.favTracksPage("7002", 1, 40).tracks.first().title)
        // createFavFolder returns a pair of the new id and an error; on success the error is null
        // and the id is set.
        val (newId, error) = api.createFavFolder("睡前", 0)
        assertNull(error)
        // A Track carrying only an aid can be added; the next assertion shows it resolves to
        // BV1Ab4y1C7d4.
        assertNull(api.addToFavFolder(newId!!, Track(id = "x", title = "", aid = "170004")))
        assertEquals(listOf("BV1Ab4y1C7d4"), api.favTracksPage(newId, 1, 40).tracks.map { it.id })
        // The same resource is passed both plain and with an av prefix; the folder's total drops
        // to 0 afterwards.
        assertNull(api.batchDelFavResources(newId, listOf("170004", "av170004")))
        assertEquals(0, api.favTracksPage(newId, 1, 40).total)
        assertEquals(3, api.favTracks().size)
    }

    @Test
    fun favTracksReadsUpToMaxPagesOfAFolder() = runBlocking {
        // A folder of 169 items: five pages of 40, all read with the default of five pages.
        stub.close()
        val catalog = JSONObject(BiliStubServer.loadCatalog())
        val videos = catalog.getJSONArray("videos")
        // 169 bvids are taken round-robin with i mod the number of videos, so ids repeat once the
        // catalog runs out.
        val bvids = JSONArray((0 until 169).map { videos.getJSONObject(it % videos.length()).getString("bvid") })
        catalog.getJSONArray("folders").put(JSONObject().put("id", 7009).put("title", "大收藏").put("bvids", bvids))
        stub = BiliStubServer(catalog.toString()).start().install()
        // Signs in against the new server; without a login, favFolders comes back empty in
        // writesNeedLoginAndMatchingCsrf.
        api.signIn()
        assertEquals(169, api.favTracks(mediaId = "7009").size)
    }

    @Test
    fun purgeCleansThenDeletesTheRestInChunksOfTwenty() = runBlocking {
        api.signIn()
        // 27 items before the purge, and page size 40 holds them all on one page.
        assertEquals(27, api.favTracksPage("7003", 1, 40, true).total)
        val result = api.purgeInvalidFromFav("7003")
        assertEquals(23, result.removed)
        assertEquals("已清除失效视频（含 23 条）", result.message)
        // Two batch-del requests: in chunks of twenty, 23 ids take 20 + 3.
        assertEquals(2, stub.requests.count { it.endsWith("/x/v3/fav/resource/batch-del") })
        assertEquals(listOf("BV1Ab4y1C7d3"), api.favTracksPage("7003", 1, 40, true).tracks.map { it.id })
    }

    @Test
    fun commentsListRepliesAndPost() = runBlocking {
        val page = api.listComments("170001", 40, 1, false, 0L)
        // The comments come back ordered by likes, highest first: 320, 150, 88.
        assertEquals(listOf(320, 150, 88), page.comments.map { it.like })
        val top = page.comments.first()
        // replies holds the inline replies, while replyCount is the full total of 4 that
        // listCommentReplies returns below.
        assertEquals("林七音乐" to 4, top.replies.first().uname to top.replyCount)
        assertEquals(listOf("https://i0.hdslb.com/bfs/new_dyn/summer.jpg"), top.images)
        assertEquals(4, api.listCommentReplies("170001", top.rpid.toString(), 10, 1).comments.size)
        api.signIn()
        // An empty root and parent post a top-level comment; the next call passes the top
        // comment's rpid as both, which makes it a reply.
        assertNull(api.postComment("副歌真好听", "170001", "", ""))
        assertNull(api.postComment("同意", "170001", top.rpid.toString(), top.rpid.toString()))
        assertTrue(api.listComments("170001", 40, 1, false, 0L).comments.any { it.message == "副歌真好听" && it.uname == "测试用户" })
        // The new reply comes last, after the four replies already there.
        assertEquals("同意", api.listCommentReplies("170001", top.rpid.toString(), 10, 1).comments.last().message)
    }

    @Test
    fun upProfileSeasonsArchivesAndVideos() = runBlocking {
        val profile = api.upProfile("3001")!!
        assertEquals("林七音乐" to 5, profile.name to profile.archiveCount)
        assertEquals("https://i0.hdslb.com/bfs/face/up3001.jpg", profile.face)
        val seasons = api.upSeasons("3001", 1, 20)
        // Seasons and series share one list, with series ids carrying a series_ prefix;
        // seasonArchivesPage accepts either form.
        assertEquals(listOf("5101", "series_6101"), seasons.map { it.id })
        val season = api.seasonArchivesPage("3001", "5101", 1, 2)
        // Page size 2 over 3 archives gives two tracks, more to come and a total of 3.
        assertEquals(Triple(2, true, 3), Triple(season.tracks.size, season.hasMore, season.total))
        assertEquals(listOf("BV1Ab4y1C7d4", "BV1Ab4y1C7d5"), api.seasonArchivesPage("3001", "series_6101", 1, 20).tracks.map { it.id })
        val videos = api.upVideos("3001", 1, 40)
        assertEquals("BV1Ab4y1C7d3", videos.tracks.first().id)
        // All 5 videos fit on a page of 40, so hasMore is false.
        assertEquals(5 to false, videos.total to videos.hasMore)
        assertEquals("3003", api.search("晚星钢琴", 8).first().ownerMid)
    }

    @Test
    fun followAndUnfollow() = runBlocking {
        api.signIn()
        assertFalse(api.isFollowingUp("3001"))
        // Success comes back as null; a repeated follow returns the server's message instead.
        assertNull(api.setFollowUpResult("3001", true))
        val followed = api.upProfile("3001")!!
        assertTrue(followed.isFollowing)
        assertEquals(12801L, followed.follower)
        assertEquals("已经关注用户，无法重复关注", api.setFollowUpResult("3001", true))
        assertNull(api.setFollowUpResult("3001", false))
        assertFalse(api.isFollowingUp("3001"))
    }

    @Test
    fun bgmTagsWithPlayerFallback() = runBlocking {
        val tagged = api.recognizeBgm("BV1Ab4y1C7d1", "1700011")
        // A video with a bgm tag yields exactly one BgmTag built from that tag.
        assertEquals(listOf(BilibiliApi.BgmTag("发现《夏夜晚风》林七", "MA4001", "夏夜晚风", "林七")), tagged)
        // No bgm tag on this video: the player's bgm_info names it.
        assertEquals(listOf("月光小夜曲" to "MA4005"), api.recognizeBgm("BV1Ab4y1C7d5", "1700051").map { it.title to it.musicId })
        // With an empty cid, the player fallback finds nothing for this untagged video.
        assertTrue(api.recognizeBgm("BV1Ab4y1C7d5", "").isEmpty())
    }

    @Test
    fun ownerMidAndFace() = runBlocking {
        // Returns the mid paired with the uploader's name for a track that carries only its BV id.
        assertEquals("3003" to "晚星钢琴", api.resolveOwnerMid(track("BV1Ab4y1C7d8")))
        assertEquals("https://i0.hdslb.com/bfs/face/up3003.jpg", api.resolveOwnerFace("3003"))
    }

    @Test
    fun playUrlPointsAtServedAudio() = runBlocking {
        api.ensureGuestCookies()
        val resolved = api.resolvePlayUrl(track("BV1Ab4y1C7d3"), 30280, true)
        assertEquals("1700031", resolved.cid)
        assertTrue(resolved.isVideoStream())
        // The stream is read over real HTTP from the URL the API resolved, so that URL has to lead
        // to the installed server.
        val bytes = URL(resolved.streamUrl).readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        // The expected length works out to 44 + 96,000 = 96,044 bytes.
        assertEquals(44 + 16_000 * 3 * 2, bytes.size)
    }

    @Test
    fun writesNeedLoginAndMatchingCsrf() = runBlocking {
        assertFalse(api.isLoggedInCookie())
        // Without a login cookie, writes are refused with this message and reads such as
        // favFolders return empty.
        assertEquals("请先登录 B 站", api.addToFavFolder("7001", track("BV1Ab4y1C7d2")))
        assertTrue(api.favFolders().isEmpty())
        // A bili_jct that does not match what the server expects makes createFavFolder fail its
        // csrf check.
        api.setLoginCookie("SESSDATA=stub-sessdata-10001; bili_jct=forged; DedeUserID=10001")
        assertEquals("csrf 校验失败", api.createFavFolder("x", 0).second)
        // The right csrf but a SESSDATA the server rejects makes the follow fail with the
        // not-logged-in message.
        api.setLoginCookie("SESSDATA=expired; bili_jct=stubcsrf0123456789abcdef; DedeUserID=10001")
        assertEquals("账号未登录", api.setFollowUpResult("3001", true))
        // signIn then sets a cookie the server accepts, and isLoggedInCookie turns true until
        // clearLoginCookie removes it.
        assertNull(api.signIn())
        assertTrue(api.isLoggedInCookie())
        api.clearLoginCookie()
        assertFalse(api.isLoggedInCookie())
    }

    @Test
    fun commentsFallBackToTheCursorListWithoutGuestCookie() = runBlocking {
        // Before any guest cookie the first page reports usedMainApi with a nextCursor of 2; after
        // ensureGuestCookies it does not, and the total stays 8 either way.
        val main = api.listComments("170001", 10, 1, false, 0L)
        assertTrue(main.usedMainApi)
        assertEquals(2L to 8, main.nextCursor to main.total)
        api.ensureGuestCookies()
        val plain = api.listComments("170001", 10, 1, false, 0L)
        assertFalse(plain.usedMainApi)
        assertEquals(8, plain.total)
    }

    @Test
    fun cookiesMergeAndTheHostSettingRewritesOnlyBilibili() = runBlocking {
        api.ensureGuestCookies()
        api.setLoginCookie("SESSDATA=a; bili_jct=b")
        // Cookies written to the system CookieManager for the web domain are merged in, but the
        // API's own SESSDATA value wins over the system one.
        CookieManager.getInstance().setCookie("https://www.bilibili.com", "SESSDATA=web")
        CookieManager.getInstance().setCookie("https://www.bilibili.com", "DedeUserID=7")
        val merged = api.mergedCookieWithSystem()
        assertEquals("a", api.extractCookieValue(merged, "SESSDATA"))
        assertEquals("7", api.extractCookieValue(merged, "DedeUserID"))
        // mergedCookie carries the guest buvid3, whose value ends with infoc.
        assertTrue(api.extractCookieValue(api.mergedCookie(), "buvid3").endsWith("infoc"))
        // localUrl keeps the original host as the first path segment under stub.baseUrl.
        assertEquals("${stub.baseUrl}/s.search.bilibili.com/main/suggest?term=a", BilibiliApi.localUrl("https://s.search.bilibili.com/main/suggest?term=a"))
        // Hosts outside Bilibili pass through unchanged.
        assertEquals("https://example.com/x", BilibiliApi.localUrl("https://example.com/x"))
        // Once BASE_PROPERTY is cleared, Bilibili URLs are left as they are too.
        System.clearProperty(BilibiliApi.BASE_PROPERTY)
        assertEquals("https://api.bilibili.com/x", BilibiliApi.localUrl("https://api.bilibili.com/x"))
    }
}
