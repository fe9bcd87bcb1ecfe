package com.melsanix.mobile.data

import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.delay

private suspend fun ExternalPlaylistImporter.matchSongsBatch(
    songs: List<ExternalPlaylistImporter.SourceSong>,
    onProgress: (done: Int, total: Int, current: String) -> Unit,
    platform: String,
): ExternalPlaylistImporter.MatchBatchResult {
    if (songs.isEmpty()) return ExternalPlaylistImporter.MatchBatchResult(emptyList(), emptyList())
    val matched = mutableListOf<Track>()
    val missing = mutableListOf<ExternalPlaylistImporter.SourceSong>()
    songs.forEachIndexed { index, song ->
        onProgress(index, songs.size, song.title)
        val match = matchToBili(song)
        if (match != null) {
            matched += match.copy(sourcePlaylistName = "导入·$platform")
        } else {
            missing += song
        }
        // Adds 100 ms per song, so 50 songs take at least 5 s.
        delay(100)
    }
    onProgress(songs.size, songs.size, "完成")
    return ExternalPlaylistImporter.MatchBatchResult(matched, missing)
}
