/*
 * Converts Track values to and from org.json objects, and turns lists of any stored type into JSON
 * array text and back. Writing stores each persisted field, with a null cover written as "" and
 * tags as a nested array. Reading takes each field back with a default, so partial objects still
 * load, and it turns the "" cover back into null. parseJsonList and toJsonList take a per-item
 * reader or writer, so the same array handling serves any type.
 */
package com.melsanix.mobile.data

import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Track
import org.json.JSONArray
import org.json.JSONObject

/** Tracks are kept in the stores as org.json text; the resolved stream URLs are not kept. */
internal fun Track.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("title", title)
    .put("artist", artist)
    .put("album", album)
    .put("coverUrl", coverUrl ?: "")
    .put("durationMs", durationMs)
    .put("source", source.name)
    .put("bvid", bvid)
    .put("aid", aid)
    .put("cid", cid)
    .put("ownerMid", ownerMid)
    .put("ownerFace", ownerFace)
    .put("typeid", typeid)
    .put("typename", typename)
    .put("tags", JSONArray(tags))
    .put("pageCount", pageCount)
    .put("sourcePlaylistName", sourcePlaylistName)
    .put("levelGainDb", levelGainDb.toDouble())

internal fun JSONObject.toTrack(): Track? {
    val id = optString("id", "")
    // An object without a usable id gives null, and parseJsonList then drops it from the list.
    if (id.isBlank()) return null
    val tagArr = optJSONArray("tags")
    // An unknown or missing source name falls back to BILIBILI, and a missing title becomes the
    // id. The level gain was written as a Double, so it is read as a Double and narrowed to Float.
    return Track(
        id = id,
        title = optString("title", id),
        artist = optString("artist", ""),
        album = optString("album", ""),
        coverUrl = optString("coverUrl", "").ifBlank { null },
        durationMs = optLong("durationMs", 0L),
        source = MusicSourceType.entries.firstOrNull { it.name == optString("source") } ?: MusicSourceType.BILIBILI,
        bvid = optString("bvid", ""),
        aid = optString("aid", ""),
        cid = optString("cid", ""),
        ownerMid = optString("ownerMid", ""),
        ownerFace = optString("ownerFace", ""),
        typeid = optInt("typeid", 0),
        typename = optString("typename", ""),
        tags = if (tagArr == null) emptyList() else List(tagArr.length()) { tagArr.optString(it) },
        pageCount = optInt("pageCount", 1),
        sourcePlaylistName = optString("sourcePlaylistName", ""),
        levelGainDb = optDouble("levelGainDb", 0.0).toFloat(),
    )
}

/** Reads a JSON array of objects, skipping entries that fail to parse. */
internal fun <T> parseJsonList(text: String?, read: (JSONObject) -> T?): List<T> {
    if (text.isNullOrBlank()) return emptyList()
    // Text that is not a JSON array gives an empty list instead of an exception. Entries that are
    // not objects give null from optJSONObject and are skipped.
    val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
    return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(read) }
}

internal fun <T> toJsonList(items: List<T>, write: (T) -> JSONObject): String =
    JSONArray().apply { items.forEach { put(write(it)) } }.toString()
