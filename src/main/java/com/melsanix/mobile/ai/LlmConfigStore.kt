/*
 * Stores every model profile, the chosen chat profile and the chosen BGM profile as one JSON
 * string under a single preferences key, and exposes them as a StateFlow. Each mutation goes
 * through change, which decodes the stored string, applies a transform, re-encodes the result
 * inside one DataStore edit and then publishes the decoded value. A collector started in the
 * constructor also publishes each stored snapshot. Both save methods build a profile and hand it
 * to put, which replaces any profile with the same id and makes it active.
 */
package com.melsanix.mobile.ai

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val Context.llmConfigStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_llm_config")

/** OPENAI: POST {base}/chat/completions; ANTHROPIC: POST {base}/messages. */
enum class LlmProtocol(val label: String) { OPENAI("OpenAI 兼容"), ANTHROPIC("Anthropic") }

enum class LlmStrength(val label: String) { NORMAL("日常"), STRONG("强力") }

data class LlmCapabilities(
    val text: Boolean = true,
    val vision: Boolean = false,
    val audio: Boolean = false,
    val video: Boolean = false,
    val reasoning: Boolean = false,
)

data class LlmProfile(
    val id: String,
    val name: String,
    val protocol: LlmProtocol,
    val baseUrl: String,
    val modelId: String,
    val apiKey: String,
    val capabilities: LlmCapabilities = LlmCapabilities(),
)

data class LlmConfigState(
    val profiles: List<LlmProfile> = emptyList(),
    val activeId: String? = null,
    val bgmId: String? = null,
) {
    /** The chosen profile, else the first saved one; null when none is saved. */
    val activeProfile: LlmProfile? get() = profiles.firstOrNull { it.id == activeId } ?: profiles.firstOrNull()
    /**
     * Unlike activeProfile there is no fallback: an unset or unknown bgmId gives null.
     */
    val bgmProfile: LlmProfile? get() = profiles.firstOrNull { it.id == bgmId }
}

/** A provider of the simple page: its endpoint, protocol and a model per strength. */
class LlmProvider(
    val id: String, val name: String, val protocol: LlmProtocol, val baseUrl: String,
    val normalModel: String, val strongModel: String, val capabilities: LlmCapabilities,
)

/** The saved model profiles, which one the chat uses and which one BGM recognition uses. */
class LlmConfigStore(private val context: Context) {
    private val key = stringPreferencesKey("config")
    private val _state = MutableStateFlow(LlmConfigState())
    val state: StateFlow<LlmConfigState> = _state.asStateFlow()

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            context.llmConfigStore.data.collect { _state.value = decode(it[key]) }
        }
    }

    suspend fun saveSimpleProfile(providerId: String, baseUrl: String?, apiKey: String, strength: LlmStrength, model: String): Result<LlmProfile> = runCatching {
        val p = PROVIDERS.firstOrNull { it.id == providerId } ?: error("请选择服务商")
        require(apiKey.isNotBlank()) { "请填写 API Key" }
        // A blank model falls back to the preset's model for the strength: NORMAL picks
        // normalModel and STRONG picks strongModel.
        val modelId = model.trim().ifBlank { if (strength == LlmStrength.NORMAL) p.normalModel else p.strongModel }
        // Reasoning is on exactly for STRONG, overriding the preset's flag; the other capabilities
        // come from the preset.
        val caps = p.capabilities.copy(reasoning = strength == LlmStrength.STRONG)
        // The id is built from the provider id and the strength, so each provider has at most one
        // simple profile per strength and saving again replaces it; a null baseUrl takes the
        // preset's endpoint.
        LlmProfile("simple-${p.id}-${strength.name.lowercase()}", "${p.name} · ${strength.label}", p.protocol, baseUrl ?: p.baseUrl, modelId, apiKey.trim(), caps)
            .also { put(it) }
    }

    suspend fun saveCustomProfile(name: String, protocol: LlmProtocol, baseUrl: String, model: String, apiKey: String, caps: LlmCapabilities): Result<LlmProfile> = runCatching {
        require(name.isNotBlank()) { "请填写名称" }
        // The check only looks for an http prefix, so https passes too; the stored base is also
        // trimmed of trailing slashes.
        require(baseUrl.trim().startsWith("http")) { "接口地址需以 http 开头" }
        require(model.isNotBlank()) { "请填写模型名" }
        // The id comes from the trimmed name, so two custom profiles with the same name replace
        // each other; apiKey is not checked and may be empty.
        LlmProfile("custom-${name.trim()}", name.trim(), protocol, baseUrl.trim().trimEnd('/'), model.trim(), apiKey.trim(), caps).also { put(it) }
    }

    /**
     * Deleting the active or BGM profile also clears that pointer, so activeProfile falls back to
     * the first remaining profile and bgmProfile becomes null.
     */
    suspend fun deleteProfile(id: String) = change { s ->
        s.copy(profiles = s.profiles.filterNot { it.id == id }, activeId = s.activeId.takeUnless { it == id }, bgmId = s.bgmId.takeUnless { it == id })
    }

    /**
     * The id is not checked against the saved profiles; an unknown id makes activeProfile fall
     * back to the first profile.
     */
    suspend fun setActiveProfile(id: String) = change { it.copy(activeId = id) }

    suspend fun setBgmProfile(id: String) = change { it.copy(bgmId = id) }

    /** A profile saved again under its id replaces the old one; the saved one becomes the active one. */
    private suspend fun put(profile: LlmProfile) = change { s ->
        s.copy(profiles = s.profiles.filterNot { it.id == profile.id } + profile, activeId = profile.id)
    }

    private suspend fun change(block: (LlmConfigState) -> LlmConfigState) {
        // Reading, transforming and writing all happen inside one edit, so concurrent changes are
        // applied one after another, each on the latest stored value.
        val prefs = context.llmConfigStore.edit { it[key] = encode(block(decode(it[key]))) }
        _state.value = decode(prefs[key])
    }

    private fun encode(s: LlmConfigState): String = JSONObject()
        .put("active", s.activeId).put("bgm", s.bgmId)
        .put("profiles", JSONArray(s.profiles.map { p ->
            JSONObject().put("id", p.id).put("name", p.name).put("protocol", p.protocol.name).put("base", p.baseUrl)
                .put("model", p.modelId).put("key", p.apiKey)
                .put("caps", JSONArray(with(p.capabilities) { listOf(text, vision, audio, video, reasoning) }))
        })).toString()

    private fun decode(text: String?): LlmConfigState {
        // Missing or unparseable text yields the empty default state rather than an error.
        val o = text?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return LlmConfigState()
        val arr = o.optJSONArray("profiles") ?: JSONArray()
        val profiles = (0 until arr.length()).mapNotNull { i ->
            val p = arr.optJSONObject(i) ?: return@mapNotNull null
            val c = p.optJSONArray("caps") ?: JSONArray()
            LlmProfile(
                p.optString("id"), p.optString("name"),
                runCatching { LlmProtocol.valueOf(p.optString("protocol")) }.getOrDefault(LlmProtocol.OPENAI),
                p.optString("base"), p.optString("model"), p.optString("key"),
                LlmCapabilities(c.optBoolean(0, true), c.optBoolean(1), c.optBoolean(2), c.optBoolean(3), c.optBoolean(4)),
            )
        }
        // encode puts null ids, which leaves those keys out, so they read back as empty strings
        // and become null again here.
        return LlmConfigState(profiles, o.optString("active").ifBlank { null }, o.optString("bgm").ifBlank { null })
    }

    companion object {
        val PROVIDERS = listOf(
            LlmProvider("deepseek", "DeepSeek", LlmProtocol.OPENAI, "https://api.deepseek.com/v1", "deepseek-chat", "deepseek-reasoner", LlmCapabilities()),
            LlmProvider("qwen", "通义千问", LlmProtocol.OPENAI, "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-vl-plus", "qwen-vl-max", LlmCapabilities(vision = true, video = true)),
            LlmProvider("claude", "Claude", LlmProtocol.ANTHROPIC, "https://api.anthropic.com/v1", "claude-3-5-haiku-latest", "claude-sonnet-4-0", LlmCapabilities(vision = true)),
        )
    }
}
