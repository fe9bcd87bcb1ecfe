/*
 * Lists an archive's tracks through viewTracks on the IO dispatcher; a blank bvid returns an empty
 * list without any request.
 */
package com.melsanix.mobile.data

import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BilibiliApi.listArchiveParts(bvid: String): List<Track> = withContext(Dispatchers.IO) {
    if (bvid.isBlank()) return@withContext emptyList()
    viewTracks(bvid, mergedCookie())
}
