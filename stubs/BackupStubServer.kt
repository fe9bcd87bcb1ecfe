// Stands in for the cloud that Settings' "backup to cloud" uploads the library file to (the app's code does not name it).
// POST /backup keeps the uploaded library file (it must be the app's library JSON) and answers its id;
// GET /backup lists what it keeps; GET /backup/<id> gives a kept file back.
// Point the app at it with the system property melsanix.backup.base = baseUrl.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BackupStubServer : AutoCloseable {
    /** The kept uploads, oldest first; an upload's id is its index. */
    val backups = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/backup") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private fun handle(ex: HttpExchange) {
        val id = ex.requestURI.path.removePrefix("/backup").trim('/')
        when {
            ex.requestMethod == "POST" && id.isEmpty() -> {
                val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
                val file = runCatching { JSONObject(body) }.getOrNull()
                if (file == null || !file.has("playlists") || !file.has("liked")) {
                    send(ex, 400, JSONObject().put("message", "not a library file"))
                } else {
                    backups += body
                    send(ex, 200, JSONObject().put("id", backups.size - 1).put("bytes", body.toByteArray().size))
                }
            }
            ex.requestMethod == "GET" && id.isEmpty() -> send(ex, 200, JSONObject().put("backups", JSONArray().apply {
                backups.forEachIndexed { i, b ->
                    val f = JSONObject(b)
                    put(JSONObject().put("id", i).put("playlists", f.getJSONArray("playlists").length()).put("liked", f.getJSONArray("liked").length()))
                }
            }))
            ex.requestMethod == "GET" && id.toIntOrNull() in backups.indices -> send(ex, 200, JSONObject(backups[id.toInt()]))
            else -> send(ex, 404, JSONObject().put("message", "Not Found"))
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
