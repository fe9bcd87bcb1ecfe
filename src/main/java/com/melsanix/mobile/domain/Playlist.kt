package com.melsanix.mobile.domain

/** Ids: "local-…" (local playlists), "local-liked", "recent", or a Bilibili fav media id. */
data class Playlist(
    val id: String,
    val title: String,
    val coverUrl: String? = null,
    val trackCount: Int = 0,
    val source: MusicSourceType = MusicSourceType.BILIBILI,
)
