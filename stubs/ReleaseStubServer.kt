// Stands in for the release servers behind AppUpdate: the Gitee and GitHub release lists
// (placeholder hosts gitee.example and api.github.example) and their APK downloads.
// Serves the releases in stubs/releases.json, each on the mirrors it names, with a generated APK-like zip.
// install() points the app at it (system property melsanix.update.base = baseUrl).
package stubs

import com.melsanix.mobile.data.AppUpdate
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class ReleaseStubServer : AutoCloseable {
    private val data = JSONObject(
        ReleaseStubServer::class.java.getResourceAsStream("/stubs/releases.json")!!.bufferedReader(Charsets.UTF_8).readText(),
    )
    private val owner = data.getString("owner")
    private val repo = data.getString("repo")
    private val releases = data.getJSONArray("releases").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val apks = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Points the app's AppUpdate at this server (the melsanix.update.base setting). */
    fun install(): ReleaseStubServer = apply { System.setProperty(AppUpdate.BASE_PROPERTY, baseUrl) }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/gitee.example/api/v5/repos/$owner/$repo/releases" -> send(ex, 200, list("gitee").toString().toByteArray(), "application/json")
            path == "/api.github.example/repos/$owner/$repo/releases" -> send(ex, 200, list("github").toString().toByteArray(), "application/json")
            path.matches(Regex("/(gitee|github)\\.example/$owner/$repo/releases/download/v[^/]+/[^/]+\\.apk")) -> {
                val mirror = path.substring(1).substringBefore('.')
                val version = path.substringAfter("/download/v").substringBefore('/')
                val release = releases.firstOrNull { it.getString("version") == version && mirror in mirrors(it) }
                if (release == null) send(ex, 404, "Not Found".toByteArray(), "text/plain")
                else send(ex, 200, apk(version), "application/vnd.android.package-archive")
            }
            else -> send(ex, 404, """{"message":"Not Found"}""".toByteArray(), "application/json")
        }
    }

    /** A mirror's list, newest first, in the fields the app reads (tag_name, body, prerelease, assets). */
    private fun list(mirror: String): JSONArray = JSONArray().apply {
        for (r in releases.filter { mirror in mirrors(it) }) {
            val version = r.getString("version")
            val apkName = "melsanix-$version.apk"
            put(
                JSONObject()
                    .put("tag_name", "v$version")
                    .put("name", "Melsanix $version")
                    .put("body", r.getString("notes"))
                    .put("prerelease", r.optBoolean("prerelease"))
                    .put(
                        "assets",
                        JSONArray().put(
                            JSONObject().put("name", apkName).put("size", apk(version).size)
                                .put("browser_download_url", "https://$mirror.example/$owner/$repo/releases/download/v$version/$apkName"),
                        ),
                    ),
            )
        }
    }

    private fun mirrors(r: JSONObject): List<String> = r.getJSONArray("mirrors").let { a -> (0 until a.length()).map { a.getString(it) } }

    /** A zip laid out like an APK: a manifest naming the version, and some seeded bytes as classes.dex. */
    private fun apk(version: String): ByteArray = apks.getOrPut(version) {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("""<manifest package="com.melsanix.mobile" versionName="$version"/>""".toByteArray())
            val dex = Random(version.hashCode()).nextBytes(96_000)
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(dex)
            zip.closeEntry()
        }
        out.toByteArray()
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
