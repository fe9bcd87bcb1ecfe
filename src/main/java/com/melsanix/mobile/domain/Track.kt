package com.melsanix.mobile.domain

/**
 * One playable item. For Bilibili, id is usually the bvid (a part may carry its own id), aid/cid are
 * digit strings, durationMs is in milliseconds; streamUrl/videoUrl are set once the play URL is resolved.
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String = "",
    val album: String = "",
    val coverUrl: String? = null,
    val durationMs: Long = 0L,
    val source: MusicSourceType = MusicSourceType.BILIBILI,
    val bvid: String = "",
    val aid: String = "",
    val cid: String = "",
    val ownerMid: String = "",
    val ownerFace: String = "",
    val typeid: Int = 0,
    val typename: String = "",
    val tags: List<String> = emptyList(),
    val pageCount: Int = 1,
    val sourcePlaylistName: String = "",
    val streamUrl: String = "",
    val videoUrl: String = "",
    /** The gain in dB that brings the stream to its target loudness (the play URL's volume: target_i - measured_i). */
    val levelGainDb: Float = 0f,
) {
    /** True when a video stream was resolved for this track (video mode). */
    fun isVideoStream(): Boolean = videoUrl.isNotBlank()
}
