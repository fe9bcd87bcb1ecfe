/*
 * Exercises the app's local stores through MelsanixApp.instance: playlists, liked tracks, recent
 * plays, not-interested tracks, the track cache and player preferences. Because the stores outlive
 * a test, every test except the preferences one first empties the store it uses. Each test calls
 * the suspend store methods inside runBlocking and reads back lists, ids, positions, sizes and
 * cover URLs.
 */
package com.melsanix.mobile.data

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.domain.Track
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test uses one store of the app, so the process-wide DataStores never share a test. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app get() = MelsanixApp.instance
    /**
     * The cover is optional so tests can check which track's cover a playlist takes.
     */
    private fun track(id: String, cover: String? = null) = Track(id, "歌 $id", artist = "up", coverUrl = cover, tags = listOf("翻唱"))

    @Test
    fun localPlaylistsCreateAddRemoveDeleteAndPurge() = runBlocking {
        val store = app.localPlaylists
        // The stores outlive a test (one DataStore per process): start from an empty one.
        store.list().forEach { store.delete(it.id) }
        val road = store.create("路上")
        // An empty name is what makes this playlist a target for purgeEmptyJunk.
        val junk = store.create("")
        assertTrue(store.addTrack(road, track("BV1", "https://c/1.jpg")))
        // Adding the same id a second time returns false and leaves the list unchanged.
        assertFalse(store.addTrack(road, track("BV1")))
        assertTrue(store.addTrack(road, track("BV2")))
        store.removeTrack(road, "BV2")
        assertEquals(listOf("BV1"), store.tracks(road).map { it.id })
        assertEquals(listOf("歌 BV1"), store.tracks(road).map { it.title })
        // With no cover set, the playlist takes BV1's cover URL, the only track that has one.
        assertEquals("https://c/1.jpg", store.list().first { it.id == road }.toPlaylist().coverUrl)
        // An explicit cover then overrides the one taken from the tracks.
        store.setCover(road, "/covers/road.jpg")
        assertEquals("/covers/road.jpg", store.list().first { it.id == road }.toPlaylist().coverUrl)

        val named = store.create("空的但有名字")
        // Of the empty playlists only the unnamed one is purged (count 1); the named one stays
        // even though it is empty.
        assertEquals(1, store.purgeEmptyJunk(true))
        assertEquals(listOf(road, named), store.list().map { it.id })
        assertFalse(store.list().any { it.id == junk })
        // listNonEmpty leaves out the empty named playlist.
        assertEquals(listOf(road), store.listNonEmpty().map { it.id })
        store.delete(road)
        assertEquals(listOf(named), store.list().map { it.id })
    }

    @Test
    fun likedNewestFirstToggleAndPlaylist() = runBlocking {
        val liked = app.liked
        // The stores outlive a test (one DataStore per process): start from an empty one.
        liked.tracks().forEach { liked.remove(it.id) }
        // nowMs is passed in so the order is fixed: B at 2 is newer than A at 1.
        liked.add(track("A", "https://c/a.jpg"), nowMs = 1)
        liked.add(track("B", "https://c/b.jpg"), nowMs = 2)
        assertEquals(listOf("B", "A"), liked.tracks().map { it.id })
        // interactions are also newest first, so the first likedAtMs is 2.
        assertEquals(2L, liked.interactions().first().likedAtMs)
        // Toggling a liked track removes it and returns false.
        assertFalse(liked.toggle(track("B")))
        val pl = liked.toPlaylist()
        assertEquals("local-liked" to 1, pl.id to pl.trackCount)
        // The cover now comes from A, the only track left.
        assertEquals("https://c/a.jpg", pl.coverUrl)
        liked.setCover("/covers/liked.jpg")
        assertEquals("/covers/liked.jpg", liked.toPlaylist().coverUrl)
    }

    @Test
    fun recentMovesReplayToEndAndKeepsPositions() = runBlocking {
        val recent = app.recent
        // The stores outlive a test (one DataStore per process): start from an empty one.
        recent.clear()
        // Adding 1 again moves it to the end instead of keeping a duplicate.
        listOf("1", "2", "3", "1").forEach { recent.add(track(it)) }
        assertEquals(listOf("2", "3", "1"), recent.tracks().map { it.id })
        recent.savePosition("2", 42_000L)
        assertEquals(42_000L, recent.position("2"))
        recent.remove("2")
        assertEquals(listOf("3", "1"), recent.tracks().map { it.id })
        // Removing a track also drops its saved position, which then reads back as 0.
        assertEquals(0L, recent.position("2"))
    }

    @Test
    fun notInterestedAddAndUndo() = runBlocking {
        val store = app.notInterested
        // The stores outlive a test (one DataStore per process): start from an empty one.
        store.tracks().forEach { store.remove(it.id) }
        store.add(track("X"))
        store.add(track("Y"))
        // ids() is compared as a set, so its order is not checked.
        assertEquals(setOf("X", "Y"), store.ids())
        store.remove("X")
        assertEquals(listOf("Y"), store.tracks().map { it.id })
    }

    @Test
    fun cachedTracksIndexAndDeleteFile() = runBlocking {
        val cache = app.trackCache
        // The stores outlive a test (one DataStore per process): start from an empty one.
        cache.list().forEach { cache.remove(it.track.id) }
        val file = File(app.cacheDir, "c1.m4a").apply { writeBytes(ByteArray(10)) }
        // C1 has a 10-byte file and C2 has no file, so the total is 10.
        cache.put(TrackCacheStore.CachedTrack(track("C1"), cachedAtMs = 5, filePath = file.path, sizeBytes = 10))
        cache.put(TrackCacheStore.CachedTrack(track("C2"), cachedAtMs = 6))
        assertEquals(10L, cache.totalBytes())
        // remove returns the removed entry and deletes its file from disk.
        assertEquals("C1", cache.remove("C1")?.track?.id)
        assertFalse(file.exists())
        assertNull(cache.get("C1"))
        assertEquals(listOf("C2"), cache.list().map { it.track.id })
    }

    @Test
    fun playerPrefsGuideSeenPerGestureMode() = runBlocking {
        val prefs = app.playerPrefs
        // The guide flag is kept per gesture mode, so setting it for BILIBILI leaves DOUYIN false.
        prefs.setGuideSeenForMode(VideoGestureMode.BILIBILI, true)
        prefs.setQuality(AudioQuality.HIGH)
        assertTrue(prefs.guideSeenForModeFlow(VideoGestureMode.BILIBILI).first())
        assertFalse(prefs.guideSeenForModeFlow(VideoGestureMode.DOUYIN).first())
        assertEquals(AudioQuality.HIGH, prefs.flow.first().quality)
    }
}
