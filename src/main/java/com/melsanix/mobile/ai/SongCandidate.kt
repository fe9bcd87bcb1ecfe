package com.melsanix.mobile.ai

import org.json.JSONObject

/** A song the model (or the humming recognition) guessed; bilibiliQuery is what gets searched. */
data class SongCandidate(
    val title: String,
    val artist: String? = null,
    val confidence: Float? = null,
    val note: String? = null,
    val bilibiliQuery: String = listOfNotNull(title, artist).joinToString(" "),
)

/** One key per song: normalized title and artist, so "夏夜晚风" and "【原创】夏夜晚风 " meet. */
internal fun keyOf(candidate: SongCandidate): String =
    SongNameNormalizer.normalize(candidate.title) + "|" + SongNameNormalizer.normalize(candidate.artist.orEmpty())

/** Reads the model's answer: a JSON block {"reply", "songs": [...]} or, failing that, titles in 《》. */
internal object SongGuessParser {
    class Parsed(val reply: String, val candidates: List<SongCandidate>)

    private val placeholders = setOf("未知", "不确定", "无", "暂无", "歌名", "歌曲名", "歌手", "null", "none", "unknown", "n/a", "title", "artist", "?", "？")

    fun parse(text: String): Parsed {
        val fence = Regex("```(?:json)?\\s*(\\{[\\s\\S]*?\\})\\s*```").find(text)
        val start = text.indexOf('{')
        val block = fence?.groupValues?.get(1) ?: if (start >= 0 && text.lastIndexOf('}') > start) text.substring(start, text.lastIndexOf('}') + 1) else null
        val json = block?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (json != null) {
            val songs = json.optJSONArray("songs")
            val candidates = (0 until (songs?.length() ?: 0)).mapNotNull { i ->
                val o = songs!!.optJSONObject(i) ?: return@mapNotNull null
                val title = o.optString("title").trim()
                val artist = o.optString("artist").trim().takeUnless { isPlaceholderValue(it) }
                val query = o.optString("query").trim()
                SongCandidate(
                    title, artist,
                    o.optDouble("confidence").takeUnless { it.isNaN() }?.toFloat(),
                    o.optString("note").trim().ifBlank { null },
                    query.ifBlank { listOfNotNull(title, artist).joinToString(" ") },
                )
            }
            val rest = text.replace(fence?.value ?: block, "").trim()
            return Parsed(json.optString("reply").trim().ifBlank { rest }, candidates)
        }
        val titles = Regex("《([^》]{1,40})》").findAll(text).map { it.groupValues[1].trim() }.distinct()
        return Parsed(text.trim(), titles.map { SongCandidate(it) }.toList())
    }

    fun isPlaceholderValue(value: String): Boolean = value.isBlank() || value.trim().lowercase() in placeholders

    /** Too long to be a title, several lines, or no letter, digit or CJK character at all. */
    fun isGarbageTitle(title: String): Boolean =
        title.length > 40 || '\n' in title || title.none { it.isLetterOrDigit() }

    fun hasCjk(value: String): Boolean = value.any { it in '\u4E00'..'\u9FFF' }
}

internal object SongNameNormalizer {
    private val brackets = Regex("【[^】]*】|\\[[^\\]]*]|（[^）]*）|\\([^)]*\\)")
    private val junk = setOf("完整版", "live", "伴奏", "纯音乐", "翻唱", "原创", "cover", "remix", "mv", "官方", "歌词", "bgm", "音乐", "歌曲")

    /** Lower case, bracketed tags dropped, only letters and digits kept. */
    fun normalize(value: String): String =
        brackets.replace(value.lowercase(), "").filter { it.isLetterOrDigit() }

    /** A fragment that names no song: empty, a single Latin letter, or a generic word like "完整版". */
    fun isJunkFragment(value: String): Boolean {
        val n = normalize(value)
        return n.isEmpty() || (n.length == 1 && !SongGuessParser.hasCjk(n)) || n in junk
    }
}

internal object SongRanker {
    private val nonMusic = listOf("教程", "教学", "攻略", "开箱", "测评", "直播回放", "reaction")

    /** The candidate's own query first, then title with artist and title alone; more CJK first. */
    fun buildSearchQueries(candidate: SongCandidate, max: Int): List<String> =
        listOf(candidate.bilibiliQuery, listOfNotNull(candidate.title, candidate.artist).joinToString(" "), candidate.title)
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            .sortedWith(CjkCountComparator()).take(max)

    fun isHardGarbageTitle(title: String): Boolean = title.isBlank() || nonMusic.any { title.contains(it, ignoreCase = true) }

    /** Same title 40, title inside the track's 24, the track's inside the title 14; artist +10; extra words cost up to 8. */
    fun score(trackTitle: String, trackArtist: String, candidate: SongCandidate): Int {
        val t = SongNameNormalizer.normalize(trackTitle)
        val c = SongNameNormalizer.normalize(candidate.title)
        if (t.isEmpty() || c.isEmpty()) return 0
        val base = when {
            t == c -> 40
            t.contains(c) -> 24 - minOf(8, (t.length - c.length) / 3)
            c.contains(t) && t.length >= 2 -> 14
            else -> return 0
        }
        val artist = SongNameNormalizer.normalize(candidate.artist.orEmpty())
        val artistHit = artist.isNotEmpty() && (SongNameNormalizer.normalize(trackArtist).contains(artist) || t.contains(artist))
        return base + if (artistHit) 10 else 0
    }

    fun bestTrackScore(track: com.melsanix.mobile.domain.Track, top: List<SongCandidate>): Int =
        top.maxOfOrNull { score(track.title, track.artist, it) } ?: 0

    /** Tracks scoring at least minScore, best first; equal scores keep the search order. */
    fun rankTracks(tracks: List<com.melsanix.mobile.domain.Track>, top: List<SongCandidate>, minScore: Int): List<com.melsanix.mobile.domain.Track> =
        tracks.map { it to bestTrackScore(it, top) }.filter { it.second >= minScore }.sortedByDescending { it.second }.map { it.first }
}
