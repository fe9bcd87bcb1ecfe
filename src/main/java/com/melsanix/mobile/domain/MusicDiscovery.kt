package com.melsanix.mobile.domain

object MusicDiscovery {
    /** Topic keys that name a musical direction (genre); other topics are moods or scenes. */
    val genreTopics: Set<String> = setOf(
        "pop", "rock", "folk", "electronic", "hiphop", "rnb", "jazz", "classical", "anime",
        "vocaloid", "metal", "guofeng", "instrumental", "ballad",
    )

    private val bookTitle = Regex("《([^》]+)》")
    private val bracketed = Regex("【[^】]*】|\\[[^]]*]|（[^）]*）|\\([^)]*\\)|「[^」]*」")
    private val noiseWords = Regex(
        "(?i)(翻唱|cover|官方|高音质|无损|完整版|纯享版|伴奏|live|mv|hi-?res|4k|1080p)",
    )

    /** One key per song across uploads: the 《title》 if present, else the title without tags and noise. */
    fun songKey(track: Track): String {
        val title = track.title
        val core = bookTitle.find(title)?.groupValues?.get(1)
            ?: title.replace(bracketed, " ").replace(noiseWords, " ")
        return core.lowercase().filter { it.isLetterOrDigit() }
    }
}
