/*
 * Sends the removal to the store that matches the playlist id, then refreshes home and reloads the
 * detail view if it shows the same playlist.
 */
package com.melsanix.mobile.ui

/** Removes one track from a local playlist, the liked list, or the Recent list. */
internal class RemoveFromLocalPlaylist(
  private val playlistId: String,
  private val model: AppViewModel,
  private val trackId: String,
) {
  suspend fun run() {
    when {
      playlistId == "recent" -> {
        model.sessionRecent.removeAll { it.id == trackId }
        // A store failure is swallowed, so the in-memory session list stays updated either way.
        runCatching { model.recentStore.remove(trackId) }
      }
      // This must come before the generic "local-" branch, which "local-liked" also matches.
      playlistId == "local-liked" -> model.likedStore.remove(trackId)
      // Any other id returns early and skips both refreshes.
      playlistId.startsWith("local-") -> model.localPl.removeTrack(playlistId, trackId)
      else -> return
    }
    model.refreshHome()
    val detail = model._playlistDetail.value.playlist
    if (detail != null && detail.id == playlistId) {
      model.openPlaylist(detail)
    }
  }
}
