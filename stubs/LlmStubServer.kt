// Stands in for the LLM chat server behind LlmClient (a stand-in, not a model): it answers
// POST {base}/chat/completions (OpenAI-compatible) and POST {base}/messages (Anthropic) in each protocol's
// shape. The answer is worked out from the request: songs named in 《》 in the last user message, and songs of
// stubs/bili-catalog.json whose names appear in it; with an attached image, video or audio and no name in the
// text, one catalogue song picked by a hash of the attachment. A request without an API key gets 401.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject

class LlmStubServer(catalogJson: String = BiliStubServer.loadCatalog()) : AutoCloseable {
    private val songs = catalogSongs(catalogJson)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The models named by the requests served, in order. */
    val models: MutableList<String> = CopyOnWriteArrayList()

    /** Base URL for a profile ("/v1" as with the real services). */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, JSONObject().put("error", JSONObject().put("message", e.toString())))
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val anthropic = path.endsWith("/messages")
        if (ex.requestMethod != "POST" || !(anthropic || path.endsWith("/chat/completions"))) {
            return reply(ex, 404, JSONObject().put("error", JSONObject().put("message", "no such endpoint")))
        }
        val key = if (anthropic) ex.requestHeaders.getFirst("x-api-key") else ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (key.isNullOrBlank()) return reply(ex, 401, JSONObject().put("error", JSONObject().put("message", "missing api key")))
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        models += body.optString("model")
        val messages = body.getJSONArray("messages")
        val last = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.first { it.optString("role") == "user" }
        val (text, attachment) = read(last.opt("content"))
        val answer = answer(text, attachment)
        val thinking = "用户的话里提到：" + answer.joinToString("、") { it.first }.ifEmpty { "没有歌名" }
        val content = (if (answer.isEmpty()) "没认出是哪首歌，能多给点线索吗？" else "可能是：" + answer.joinToString("、") { "《${it.first}》" }) +
            "\n```json\n" + JSONObject().put("reply", if (answer.isEmpty()) "没认出是哪首歌，能多给点线索吗？" else "找到 ${answer.size} 首。")
            .put("songs", JSONArray(answer.map { (title, artist, conf) -> JSONObject().put("title", title).put("artist", artist ?: "").put("confidence", conf) }))
            .toString() + "\n```"
        reply(ex, 200, if (anthropic) {
            JSONObject().put("type", "message").put("role", "assistant").put("content", JSONArray()
                .put(JSONObject().put("type", "thinking").put("thinking", thinking))
                .put(JSONObject().put("type", "text").put("text", content)))
        } else {
            JSONObject().put("object", "chat.completion").put("choices", JSONArray().put(JSONObject().put("index", 0)
                .put("message", JSONObject().put("role", "assistant").put("content", content).put("reasoning_content", thinking))))
        })
    }

    /** The text of a message's content and the base64 data of an attachment in it, if any. */
    private fun read(content: Any?): Pair<String, String?> {
        if (content !is JSONArray) return (content?.toString() ?: "") to null
        val parts = (0 until content.length()).map { content.getJSONObject(it) }
        val text = parts.filter { it.optString("type") == "text" }.joinToString(" ") { it.optString("text") }
        val data = parts.firstNotNullOfOrNull { p ->
            p.optJSONObject("image_url")?.optString("url") ?: p.optJSONObject("video_url")?.optString("url")
                ?: p.optJSONObject("input_audio")?.optString("data") ?: p.optJSONObject("source")?.optString("data")
        }
        return text to data
    }

    /** (title, artist, confidence): 《》 names first (0.9), then catalogue names in the text (0.6). */
    private fun answer(text: String, attachment: String?): List<Triple<String, String?, Double>> {
        val quoted = Regex("《([^》]+)》").findAll(text).map { it.groupValues[1].trim() }.toList()
        val named = quoted.map { t -> Triple(t, songs[t], 0.9) } +
            songs.keys.filter { it in text && it !in quoted && songs.keys.none { o -> o != it && o.contains(it) && o in text } }
                .map { Triple(it, songs[it], 0.6) }
        if (named.isNotEmpty() || attachment == null) return named
        val pick = songs.keys.toList()[(CRC32().apply { update(attachment.toByteArray()) }.value % songs.size).toInt()]
        return listOf(Triple(pick, songs[pick], 0.5))
    }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Song name -> uploader name, from the catalogue's video titles: tags in 【】 dropped, the name in 《》 or after "：", first word. */
        fun catalogSongs(catalogJson: String): LinkedHashMap<String, String> {
            val catalog = JSONObject(catalogJson)
            val ups = catalog.getJSONArray("uploaders").let { a -> (0 until a.length()).associate { a.getJSONObject(it).getLong("mid") to a.getJSONObject(it).getString("name") } }
            val out = LinkedHashMap<String, String>()
            val videos = catalog.getJSONArray("videos")
            for (i in 0 until videos.length()) {
                val v = videos.getJSONObject(i)
                val t = v.getString("title").replace(Regex("【[^】]*】"), "").trim()
                val name = (Regex("《([^》]+)》").find(t)?.groupValues?.get(1) ?: t.substringAfter('：')).trim().substringBefore(' ')
                if (name.isNotEmpty()) out.putIfAbsent(name, ups[v.getLong("mid")] ?: "")
            }
            return out
        }
    }
}
