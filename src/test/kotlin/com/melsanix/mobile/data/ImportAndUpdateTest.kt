/*
 * Tests AppUpdate against a ReleaseStubServer installed before each test, and tests
 * ExternalPlaylistImporter both with a BiliStubServer and with no server at all. The update tests
 * probe for the newest release across sources, download it while collecting progress events, and
 * check how versions are normalised and compared. @After clears AppUpdate.BASE_PROPERTY, which one
 * test points at an unreachable port, before closing the release server. The import tests parse
 * pasted text into songs, match them on Bilibili with progress reports, and save the matches into
 * a local playlist.
 */
package com.melsanix.mobile.data

import com.melsanix.mobile.MelsanixApp
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BiliStubServer
import stubs.ReleaseStubServer

@RunWith(RobolectricTestRunner::class)
class ImportAndUpdateTest {
    private lateinit var releases: ReleaseStubServer

    @Before
    fun start() {
        releases = ReleaseStubServer().install()
    }

    @After
    fun stop() {
        // Cleared first because one test overrides it and system properties are shared by the
        // whole process.
        System.clearProperty(AppUpdate.BASE_PROPERTY)
        releases.close()
    }

    @Test
    fun probeFindsTheNewestReleaseAcrossMirrorsAndDownloadsIt() = runBlocking {
        // Gitee's newest is 1.22.3, GitHub's is 1.23.0 (its 1.24.0 beta is skipped).
        val probe = AppUpdate.probeLatest("1.22.3-debug") as AppUpdate.ProbeResult.UpdateAvailable
        assertEquals("1.22.3", probe.current)
        assertEquals("1.23.0", probe.release.versionName)
        // source names the mirror that held the newest release.
        assertEquals("GitHub", probe.release.source)
        assertTrue(probe.release.notes.contains("导入外部歌单"))

        val seen = mutableListOf<AppUpdate.DownloadProgress>()
        // The last progress event reports every byte of the file and a fraction of exactly 1f.
        val file = AppUpdate.download(probe.release, Files.createTempDirectory("upd").toFile()) { seen += it }
        assertEquals(file.length(), seen.last().downloadedBytes)
        assertEquals(1f, seen.last().fraction)
        // The downloaded file opens as a zip whose manifest mentions the new version.
        ZipFile(file).use { assertTrue(it.getInputStream(it.getEntry("AndroidManifest.xml")).reader().readText().contains("1.23.0")) }
    }

    @Test
    fun probeAlreadyLatestFlagsAnOlderRemoteAndFailsWithoutServers() = runBlocking {
        // 1.23 equals 1.23.0, so this is AlreadyLatest with remoteLooksOld false; 1.23.1 is ahead
        // of the published 1.23.0, so remoteLooksOld is true.
        val same = AppUpdate.probeLatest("1.23") as AppUpdate.ProbeResult.AlreadyLatest
        assertEquals(false, same.remoteLooksOld)
        val ahead = AppUpdate.probeLatest("1.23.1") as AppUpdate.ProbeResult.AlreadyLatest
        assertEquals("1.23.0", ahead.latestPublished)
        assertTrue(ahead.remoteLooksOld)

        // Nothing is expected to listen on port 1, so every source fails and probeLatest returns
        // Failed instead of throwing.
        System.setProperty(AppUpdate.BASE_PROPERTY, "http://127.0.0.1:1")
        assertTrue(AppUpdate.probeLatest("1.22.3") is AppUpdate.ProbeResult.Failed)
    }

    @Test
    fun versionRules() {
        assertEquals("1.23.0", AppUpdate.normalizeVersion("v1.23.0"))
        // Both a leading v and a trailing build number in parentheses are removed.
        assertEquals("1.22.3", AppUpdate.normalizeVersion("1.22.3(326)"))
        // Parts compare as numbers, so 10 beats 9; a missing part counts as zero, and an extra
        // part makes a version newer.
        assertTrue(AppUpdate.compareVersion("1.10.0", "1.9.9") > 0)
        assertEquals(0, AppUpdate.compareVersion("1.23", "1.23.0"))
        assertTrue(AppUpdate.compareVersion("1.22.3", "1.22.3.1") < 0)
    }

    @Test
    fun importMatchesPastedSongsOnBilibiliWithProgressAndSaves() = runBlocking {
        // use closes the server when the block ends.
        BiliStubServer().start().install().use {
            val app = MelsanixApp.instance
            val importer = ExternalPlaylistImporter(app.biliApi)
            // One song per line as title - artist; first is the parsed result and second is a
            // message.
            val parsed = importer.parseForImport("夏夜晚风 - 南风乐队\n远方的灯 - 晚星钢琴\n不存在的歌 - 无名").first!!
            val progress = mutableListOf<Int>()
            // The callback's first argument counts the songs done, reported from 0 up to 3 for
            // three songs.
            val result = importer.matchSongsBatch(parsed.songs, { done, _, _ -> progress += done }, parsed.platform)
            assertEquals(listOf("BV1Ab4y1C7d7", "BV1Ab4y1C7d8"), result.matched.map { it.bvid })
            assertEquals(listOf("不存在的歌"), result.missing.map { it.title })
            assertEquals(listOf(0, 1, 2, 3), progress)
            // Matched tracks carry the source playlist name that the text import produced.
            assertEquals("导入·文本", result.matched.first().sourcePlaylistName)

            val id = app.localPlaylists.create(parsed.name)
            result.matched.forEach { app.localPlaylists.addTrack(id, it) }
            assertEquals(2, app.localPlaylists.tracks(id).size)
        }
    }

    @Test
    fun parseTakesTitleArtistLinesAndKeepsItsLimits() {
        val importer = ExternalPlaylistImporter(BilibiliApi())
        // Surrounding spaces and blank lines are skipped, a full-width dash splits like -, and a
        // line with no dash gets an empty artist; msg is empty on success.
        val (parsed, msg) = importer.parseForImport("  晴天 - 周杰伦\n\n后来－刘若英\n夜曲\n")
        assertEquals("", msg)
        assertEquals(
            listOf(
                ExternalPlaylistImporter.SourceSong("晴天", "周杰伦"),
                ExternalPlaylistImporter.SourceSong("后来", "刘若英"),
                ExternalPlaylistImporter.SourceSong("夜曲", ""),
            ),
            parsed!!.songs,
        )

        // Input of whitespace only gives no result and the paste prompt as the message.
        assertEquals("请粘贴链接或歌名歌手文本", importer.parseForImport("  \n ").second)
        val unknown = importer.parseForImport("https://example.org/list/1")
        assertNull(unknown.first)
        assertTrue(unknown.second.startsWith("无法识别"))
        // 5001 lines are cut to 5000 songs.
        val many = (1..5001).joinToString("\n") { "歌$it - 手" }
        assertEquals(5000, importer.parseForImport(many).first!!.songs.size)
    }
}
