/*
 * Stores per-track style feedback as one JSON string in a preferences DataStore and totals it per
 * topic. set derives the track's topic keys, then rewrites the whole JSON inside a single edit;
 * valueFor and topicScores parse the latest snapshot through read.
 */
package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.domain.ContentProfileParser
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.first
import org.json.JSONObject

internal val Context.musicStyleFeedbackStore by preferencesDataStore(name = "melsanix_music_style_feedback")

/** Style feedback per track (positive likes the style, negative dislikes it, 0 clears). */
class MusicStyleFeedbackStore(private val context: Context) {

    private val key = stringPreferencesKey("feedback")

    /** trackId to (value, the track's topic keys). */
    private suspend fun read(): Map<String, Pair<Int, Set<String>>> {
        val text = context.musicStyleFeedbackStore.data.first()[key] ?: return emptyMap()
        return parse(text)
    }

    suspend fun set(track: Track, value: Int) {
        // Topic keys are stored with the feedback so later scoring needs no Track; "unknown" is
        // dropped and never scored.
        val topics = ContentProfileParser.profileFromTrack(track).topicKeys - "unknown"
        context.musicStyleFeedbackStore.edit { prefs ->
            val all = parse(prefs[key]).toMutableMap()
            // Zero deletes the entry rather than storing it, so valueFor falls back to 0.
            if (value == 0) all.remove(track.id) else all[track.id] = value to topics
            prefs[key] = JSONObject().apply {
                all.forEach { (id, v) -> put(id, JSONObject().put("value", v.first).put("topics", v.second.joinToString(","))) }
            }.toString()
        }
    }

    suspend fun valueFor(trackId: String): Int = read()[trackId]?.first ?: 0

    /** Sum of feedback values per topic key, over every track with feedback. */
    suspend fun topicScores(): Map<String, Int> {
        val out = mutableMapOf<String, Int>()
        // Example: track A +1 with topics {x, y} and track B -1 with {x} give x=0, y=1.
        read().values.forEach { (value, topics) -> topics.forEach { out[it] = (out[it] ?: 0) + value } }
        return out
    }

    private fun parse(text: String?): Map<String, Pair<Int, Set<String>>> {
        // Missing or malformed JSON reads as no feedback, and set would then overwrite it.
        val obj = runCatching { JSONObject(text ?: return emptyMap()) }.getOrNull() ?: return emptyMap()
        return obj.keys().asSequence().associateWith { id ->
            val o = obj.optJSONObject(id)
            (o?.optInt("value", 0) ?: 0) to (o?.optString("topics", "").orEmpty().split(',').filter { it.isNotBlank() }.toSet())
        }
    }
}
