/*
 * Persists chat sessions as one JSON array string under a single key in a Preferences DataStore.
 * Reads go through the sessions flow, which parses that string and sorts by updatedAt, newest
 * first. Writes go through update, which reads, applies a change, re-sorts and keeps the newest
 * MAX_SESSIONS within a single DataStore edit. Each message is stored with a short type tag so it
 * can be turned back into its AiChatMessage subtype; a message with an unknown tag is skipped on
 * load.
 */
package com.melsanix.mobile.ai

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.data.parseJsonList
import com.melsanix.mobile.data.toJson
import com.melsanix.mobile.data.toJsonList
import com.melsanix.mobile.data.toTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

private val Context.aiChatHistoryStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_ai_chat")

data class AiChatSession(val id: String, val title: String, val messages: List<AiChatMessage>, val updatedAt: Long)

data class AiChatSessionSummary(val id: String, val title: String, val preview: String, val updatedAt: Long)

/** Saved chat sessions, the most recently updated first; only the newest [MAX_SESSIONS] are kept. */
class AiChatHistoryStore(private val context: Context) {
    private val key = stringPreferencesKey("sessions")

    // Emits again after every edit, so observers see saves and deletes without polling.
    val sessions: Flow<List<AiChatSession>> = context.aiChatHistoryStore.data.map { read(it[key]) }

    suspend fun summaries(): List<AiChatSessionSummary> = sessions.first().map { s ->
        val last = s.messages.lastOrNull { it !is AiChatMessage.SystemNote }
        // The preview is the text of the last user or assistant message, skipping system notes; a
        // session with neither gets an empty preview.
        AiChatSessionSummary(s.id, s.title, (last as? AiChatMessage.User)?.text ?: (last as? AiChatMessage.Assistant)?.text.orEmpty(), s.updatedAt)
    }

    suspend fun get(id: String): AiChatSession? = sessions.first().firstOrNull { it.id == id }

    // Drops any stored session with the same id, so saving again updates the session instead of
    // duplicating it; update's sort then fixes the order.
    suspend fun save(session: AiChatSession) = update { all -> listOf(session) + all.filterNot { it.id == session.id } }

    suspend fun delete(id: String) = update { all -> all.filterNot { it.id == id } }

    // Sorting before take keeps the newest: with 50 sessions stored, saving a new 51st drops the
    // one updated least recently.
    private suspend fun update(change: (List<AiChatSession>) -> List<AiChatSession>) {
        // Reading, changing and writing all happen inside one edit, so two saves don't overwrite
        // each other's result.
        context.aiChatHistoryStore.edit { p ->
            p[key] = toJsonList(change(read(p[key])).sortedByDescending { it.updatedAt }.take(MAX_SESSIONS)) { it.toJson() }
        }
    }

    private fun read(text: String?): List<AiChatSession> = parseJsonList(text) { o ->
        val arr = o.optJSONArray("messages") ?: JSONArray()
        // A missing messages array gives an empty session, and a missing updatedAt reads as 0,
        // which sorts it last.
        AiChatSession(o.optString("id"), o.optString("title"), (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toMessage() }, o.optLong("updatedAt"))
    }.sortedByDescending { it.updatedAt }

    private fun AiChatSession.toJson() = JSONObject().put("id", id).put("title", title).put("updatedAt", updatedAt)
        .put("messages", JSONArray(messages.map { it.toJson() }))

    private fun AiChatMessage.toJson(): JSONObject = when (this) {
        is AiChatMessage.SystemNote -> JSONObject().put("t", "note").put("text", text)
        is AiChatMessage.User -> JSONObject().put("t", "user").put("text", text)
        is AiChatMessage.Assistant -> JSONObject().put("t", "assistant").put("text", text)
            .put("candidates", JSONArray(candidates.map { c ->
                JSONObject().put("title", c.title).put("artist", c.artist).put("confidence", c.confidence?.toDouble())
                    .put("note", c.note).put("query", c.bilibiliQuery)
            }))
            .put("tracks", JSONArray(tracks.map { it.toJson() }))
    }

    // Returns null for an unknown tag, so mapNotNull in read drops that message.
    private fun JSONObject.toMessage(): AiChatMessage? {
        val text = optString("text")
        return when (optString("t")) {
            "note" -> AiChatMessage.SystemNote(text)
            "user" -> AiChatMessage.User(text)
            "assistant" -> {
                val c = optJSONArray("candidates") ?: JSONArray()
                val t = optJSONArray("tracks") ?: JSONArray()
                AiChatMessage.Assistant(
                    text,
                    (0 until c.length()).map { i ->
                        val o = c.getJSONObject(i)
                        // A blank artist or note comes back as null; a confidence stored as null
                        // is absent from the JSON, reads as NaN and also becomes null.
                        SongCandidate(o.optString("title"), o.optString("artist").ifBlank { null },
                            o.optDouble("confidence").takeUnless { it.isNaN() }?.toFloat(), o.optString("note").ifBlank { null }, o.optString("query"))
                    },
                    (0 until t.length()).mapNotNull { t.optJSONObject(it)?.toTrack() },
                )
            }
            else -> null
        }
    }

    companion object {
        const val MAX_SESSIONS = 50
    }
}
