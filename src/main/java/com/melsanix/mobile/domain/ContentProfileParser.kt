/*
 * Tags a track with topic keys by matching hint words against its title, zone name and tags, and
 * compares two titles loosely. profileFromTrack lowercases the joined text and splits it into
 * words. It keeps each topic that has any matching hint.
 */
package com.melsanix.mobile.domain

/** Topic keys parsed from a track's title, zone name and tags; "unknown" when nothing matches. */
data class ContentProfile(val topicKeys: Set<String>)

object ContentProfileParser {
    private val topicWords: Map<String, List<String>> = mapOf(
        "pop" to listOf("流行", "pop"),
        "rock" to listOf("摇滚", "rock", "乐队"),
        "folk" to listOf("民谣", "folk"),
        "electronic" to listOf("电子", "edm", "remix", "电音"),
        "hiphop" to listOf("说唱", "rap", "嘻哈", "hiphop", "hip-hop"),
        "rnb" to listOf("r&b", "rnb", "节奏布鲁斯"),
        "jazz" to listOf("爵士", "jazz"),
        "classical" to listOf("古典", "交响", "classical"),
        "anime" to listOf("动漫", "动画", "anime", "op", "ed", "番剧"),
        "vocaloid" to listOf("vocaloid", "初音", "洛天依", "术力口"),
        "metal" to listOf("金属", "metal"),
        "guofeng" to listOf("古风", "国风", "戏腔"),
        "instrumental" to listOf("纯音乐", "钢琴", "吉他", "演奏", "伴奏", "instrumental"),
        "ballad" to listOf("抒情", "情歌", "ballad"),
        "cover" to listOf("翻唱", "cover"),
        "live" to listOf("现场", "live"),
    )

    fun profileFromTrack(track: Track): ContentProfile {
        val text = (track.title + " " + track.typename + " " + track.tags.joinToString(" ")).lowercase()
        // Splitting on anything but letters, digits, '&' and '-' keeps "r&b" and "hip-hop" as
        // single words.
        val words = text.split(Regex("[^\\p{L}\\p{N}&-]+")).toSet()
        // Short all-Latin hints such as "op", "ed" or "rap" must equal a whole word, so "top" or
        // "need" don't match. Longer or non-Latin hints match anywhere in the text.
        val keys = topicWords.filter { (_, hints) ->
            hints.any { hint -> if (hint.all { it in 'a'..'z' } && hint.length <= 3) hint in words else hint in text }
        }.keys
        return ContentProfile(keys.ifEmpty { setOf("unknown") })
    }

    /** True when one normalized title contains the other (both at least two characters). */
    fun titlesOverlap(a: String, b: String): Boolean {
        val x = normalize(a)
        val y = normalize(b)
        // "Hello (Live)" and "hello" overlap, since "hellolive" contains "hello".
        if (x.length < 2 || y.length < 2) return false
        return x.contains(y) || y.contains(x)
    }

    private fun normalize(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }
}
