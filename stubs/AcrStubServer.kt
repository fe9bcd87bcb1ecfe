// Stands in for the ACR recognition server (POST /v1/identify) that AcrRecognizer calls; a stand-in, it
// recognizes nothing: it checks the request's HMAC-SHA1 signature against its own access key and secret, and
// answers a sample with songs from stubs/bili-catalog.json chosen by a CRC of the sample's bytes (the first
// and the two after it in the list, with falling scores). A sample of no audio (header only) gets code 1001.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.zip.CRC32
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class AcrStubServer(
    val accessKey: String = "stub-acr-key",
    val accessSecret: String = "stub-acr-secret",
    catalogJson: String = BiliStubServer.loadCatalog(),
) : AutoCloseable {
    private val songs = LlmStubServer.catalogSongs(catalogJson).entries.toList()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** What the app's humming settings take as the ACR host. */
    val host: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/identify") { ex ->
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            val parts = parts(ex.requestBody.readBytes(), type.substringAfter("boundary=", ""))
            val field = { name: String -> parts[name]?.toString(Charsets.UTF_8).orEmpty() }
            val expected = Mac.getInstance("HmacSHA1").run {
                init(SecretKeySpec(accessSecret.toByteArray(), "HmacSHA1"))
                Base64.getEncoder().encodeToString(doFinal("POST\n/v1/identify\n${field("access_key")}\n${field("data_type")}\n${field("signature_version")}\n${field("timestamp")}".toByteArray()))
            }
            val sample = parts["sample"] ?: ByteArray(0)
            val json = when {
                field("access_key") != accessKey || field("signature") != expected -> status(3014, "invalid signature")
                sample.size <= 44 -> status(1001, "No result")
                else -> {
                    val first = (CRC32().apply { update(sample) }.value % songs.size).toInt()
                    val hits = JSONArray((0 until 3).map { i ->
                        val (title, artist) = songs[(first + i) % songs.size]
                        JSONObject().put("title", title).put("artists", JSONArray().put(JSONObject().put("name", artist))).put("score", 0.9 - i * 0.2)
                    })
                    status(0, "Success").put("metadata", JSONObject().put("humming", hits))
                }
            }
            val bytes = json.toString().toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun status(code: Int, msg: String) = JSONObject().put("status", JSONObject().put("code", code).put("msg", msg))

    /** multipart/form-data fields by name (bytes kept as sent). */
    private fun parts(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]+)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }
}
