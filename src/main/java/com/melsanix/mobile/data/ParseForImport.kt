package com.melsanix.mobile.data

private fun ExternalPlaylistImporter.parseForImport(input: String): Pair<ExternalPlaylistImporter.ParsedPlaylist?, String> {
    val text = input.trim()
    if (text.isBlank()) return null to "请粘贴链接或歌名歌手文本"
    val parsed = parse(text)
        ?: return null to "无法识别。可贴网易云/QQ/酷狗/酷我歌单链接，或每行「歌名 - 歌手」"
    if (parsed.songs.isEmpty()) {
        return null to "歌单是空的或未能解析曲目（可改贴「歌名 - 歌手」多行）"
    }
    // Keeps at most the first 5000 songs. An empty message means success.
    return parsed.copy(songs = parsed.songs.take(5000)) to ""
}
