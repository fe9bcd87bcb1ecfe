/*
 * Sends one chat request to a model profile and turns the answer into reply text plus any
 * reasoning text. chat picks the path and the body builder from the profile's protocol, sets the
 * matching auth headers, posts on the IO dispatcher and parses one of the two answer shapes. Any
 * failure, a non-2xx status included, comes back as a failed Result rather than a thrown
 * exception. An attachment only ever rides on the last message.
 */
package com.melsanix.mobile.ai

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Talks to the profile's model over HTTP in the profile's protocol; one request per call, no streaming. */
class LlmClient {
    class Message(val role: String, val text: String)

    /** An image, video or audio clip sent with the last user message. */
    class Attachment(val mime: String, val bytes: ByteArray)

    class Reply(val text: String, val reasoning: String)

    suspend fun chat(profile: LlmProfile, system: String, messages: List<Message>, attachment: Attachment? = null): Result<Reply> =
        withContext(Dispatchers.IO) {
            runCatching {
                val anthropic = profile.protocol == LlmProtocol.ANTHROPIC
                // Trailing slashes are trimmed, so a base ending in /v1/ and one ending in /v1
                // both give /v1/chat/completions.
                val url = profile.baseUrl.trimEnd('/') + if (anthropic) "/messages" else "/chat/completions"
                val body = if (anthropic) anthropicBody(profile, system, messages, attachment) else openAiBody(profile, system, messages, attachment)
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 90_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    if (anthropic) {
                        setRequestProperty("x-api-key", profile.apiKey)
                        setRequestProperty("anthropic-version", "2023-06-01")
                    } else {
                        setRequestProperty("Authorization", "Bearer ${profile.apiKey}")
                    }
                }
                try {
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    val code = conn.responseCode
                    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    if (code !in 200..299) {
                        // The message prefers error.message from a JSON error body and otherwise
                        // shows the first 120 characters of the raw text.
                        throw IOException("HTTP $code：${json?.optJSONObject("error")?.optString("message") ?: text.take(120)}")
                    }
                    json ?: throw IOException("模型返回的不是 JSON")
                    if (anthropic) {
                        val blocks = json.optJSONArray("content") ?: JSONArray()
                        // Blocks are split by type: text blocks form the reply and thinking blocks
                        // the reasoning, each joined in order with no separator; other block types
                        // are dropped.
                        val all = (0 until blocks.length()).mapNotNull { blocks.optJSONObject(it) }
                        Reply(all.filter { it.optString("type") == "text" }.joinToString("") { it.optString("text") },
                            all.filter { it.optString("type") == "thinking" }.joinToString("") { it.optString("thinking") })
                    } else {
                        val msg = json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message") ?: throw IOException("模型没有回答")
                        Reply(msg.optString("content"), msg.optString("reasoning_content"))
                    }
                } finally {
                    conn.disconnect()
                }
            }
        }

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun openAiBody(p: LlmProfile, system: String, messages: List<Message>, a: Attachment?): JSONObject {
        // The system prompt goes first as a message with role system, then the given messages in
        // their order.
        val arr = JSONArray().put(JSONObject().put("role", "system").put("content", system))
        messages.forEachIndexed { i, m ->
            val content: Any = if (a != null && i == messages.lastIndex) {
                val data = "data:${a.mime};base64,${base64(a.bytes)}"
                // The part follows the MIME prefix: image/ and video/ become data URLs, and
                // anything else is sent as input_audio with bare base64 and the format fixed as
                // wav, whatever the MIME says.
                val part = when {
                    a.mime.startsWith("image/") -> JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", data))
                    a.mime.startsWith("video/") -> JSONObject().put("type", "video_url").put("video_url", JSONObject().put("url", data))
                    else -> JSONObject().put("type", "input_audio").put("input_audio", JSONObject().put("data", base64(a.bytes)).put("format", "wav"))
                }
                // For the last message the content becomes an array of the text part and then the
                // media part; every other message keeps plain string content.
                JSONArray().put(JSONObject().put("type", "text").put("text", m.text)).put(part)
            } else m.text
            arr.put(JSONObject().put("role", m.role).put("content", content))
        }
        return JSONObject().put("model", p.modelId).put("messages", arr).put("temperature", 0.3)
    }

    private fun anthropicBody(p: LlmProfile, system: String, messages: List<Message>, a: Attachment?): JSONObject {
        val arr = JSONArray()
        messages.forEachIndexed { i, m ->
            val content = JSONArray().put(JSONObject().put("type", "text").put("text", m.text))
            // This body carries only image attachments; a video or audio attachment on the last
            // message is left out.
            if (a != null && i == messages.lastIndex && a.mime.startsWith("image/")) {
                content.put(JSONObject().put("type", "image").put("source",
                    JSONObject().put("type", "base64").put("media_type", a.mime).put("data", base64(a.bytes))))
            }
            arr.put(JSONObject().put("role", m.role).put("content", content))
        }
        val body = JSONObject().put("model", p.modelId).put("system", system).put("messages", arr)
            .put("max_tokens", if (p.capabilities.reasoning) 4096 else 1024)
        if (p.capabilities.reasoning) body.put("thinking", JSONObject().put("type", "enabled").put("budget_tokens", 2048))
        return body
    }
}
