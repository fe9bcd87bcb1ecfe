package com.melsanix.mobile.domain

object TrackFilters {
    /** Bilibili music zone ids (music parent 3 and its sub-zones). */
    private val MUSIC_TYPE_IDS = setOf(3, 28, 29, 30, 31, 59, 130, 193, 243, 244, 265, 266, 267)
    private val MUSIC_WORDS = listOf(
        "歌", "曲", "音乐", "翻唱", "cover", "mv", "live", "伴奏", "纯音乐", "钢琴", "吉他", "演奏",
        "op", "ed", "bgm", "原唱", "单曲", "专辑", "ost", "remix", "vocaloid", "乐队",
    )
    private val NOISE_WORDS = listOf("教程", "教学", "解说", "实况", "攻略", "开箱", "测评", "vlog", "新闻")

    /** A music zone id, or music words in the title, tags or zone name without tutorial/vlog noise. */
    fun isLikelyMusic(track: Track): Boolean {
        if (track.typeid in MUSIC_TYPE_IDS) return true
        val text = (track.title + " " + track.typename + " " + track.tags.joinToString(" ")).lowercase()
        if (NOISE_WORDS.any { it in text }) return false
        return MUSIC_WORDS.any { it in text }
    }

    /** Keeps only likely-music tracks when at least [minKeep] of them exist; otherwise music first, order kept. */
    fun preferMusicish(tracks: List<Track>, minKeep: Int): List<Track> {
        val music = tracks.filter { isLikelyMusic(it) }
        if (music.size >= minKeep) return music
        return music + tracks.filterNot { isLikelyMusic(it) }
    }
}
