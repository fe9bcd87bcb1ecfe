/*
 * Copies a picked image URI into app-private storage, falling back to the raw string if that
 * fails. It then records the path in the cover store and in the matching local or liked store, and
 * refreshes home and the open detail view.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp
import kotlinx.coroutines.flow.update

/**
 * Sets a custom cover image for a playlist. Copies the chosen image into app-private storage
 * and persists the path.
 */
internal class SetPlaylistCover(
  private val coverPath: String?,
  private val model: AppViewModel,
  private val playlistId: String,
) {
  suspend fun run() {
    val saved: String? =
      coverPath?.let { raw ->
        runCatching {
          val app = MelsanixApp.instance
          // A null stream also keeps the raw string as the saved value.
          val stream = app.contentResolver.openInputStream(android.net.Uri.parse(raw)) ?: return@runCatching raw
          val dir = java.io.File(app.filesDir, "playlist_covers").apply { mkdirs() }
          // Characters other than letters, digits, _ and - become "_", so "local-a/b" becomes
          // local-a_b.jpg. Each playlist overwrites its own single file.
          val safeId = playlistId.replace(Regex("[^a-zA-Z0-9_-]"), "_")
          val out = java.io.File(dir, "$safeId.jpg")
          stream.use { input -> out.outputStream().use { input.copyTo(it) } }
          out.absolutePath
        }.getOrDefault(raw)
      }
    model.coverStore.set(playlistId, saved)
    if (playlistId.startsWith("local-") && playlistId != "local-liked") {
      runCatching { model.localPl.setCover(playlistId, saved) }
    }
    if (playlistId == "local-liked") {
      runCatching { model.likedStore.setCover(saved) }
    }
    model.refreshHome()
    val cur = model._playlistDetail.value.playlist
    if (cur != null && cur.id == playlistId) {
      // A null saved path keeps the existing cover in the detail view.
      model._playlistDetail.update { it.copy(playlist = cur.copy(coverUrl = saved ?: cur.coverUrl)) }
    }
  }
}
