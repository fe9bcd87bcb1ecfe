/*
 * Checks the releases published on two release servers and downloads the installer of the newest
 * one. probeLatest gets the newest release through fetchMergedLatestRelease, which asks both
 * sources in parallel and keeps the higher version. It compares that with the installed version
 * and turns every outcome, errors included, into a ProbeResult. download streams the release's apk
 * into a .part file while reporting progress, checks the length and only then renames the file.
 * Every request goes through open, which can send it to a local base set by a system property.
 */
package com.melsanix.mobile.data

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** 应用更新：从 Gitee 与 GitHub 的发布列表取最新版本，比较版本号，下载安装包。 */
object AppUpdate {

    /** 系统属性：如 http://127.0.0.1:8080，设置后发布服务器地址改发到 base/<域名>/<路径>。 */
    const val BASE_PROPERTY = "melsanix.update.base"

    /**
     * Each pair is a source label, which ends up in Release.source, and that source's releases
     * list endpoint.
     */
    private val SOURCES = listOf(
        "Gitee" to "https://gitee.example/api/v5/repos/owner/app/releases",
        "GitHub" to "https://api.github.example/repos/owner/app/releases",
    )

    data class Release(
        val versionName: String,
        val notes: String,
        val apkUrl: String,
        val apkSize: Long,
        val source: String,
    )

    sealed class ProbeResult {
        data class UpdateAvailable(val current: String, val release: Release) : ProbeResult()

        /** remoteLooksOld：已发布的版本比本机安装的还旧。 */
        data class AlreadyLatest(val current: String, val latestPublished: String, val remoteLooksOld: Boolean) : ProbeResult()

        data class Failed(val message: String) : ProbeResult()
    }

    data class DownloadProgress(val downloadedBytes: Long, val totalBytes: Long) {
        /**
         * The value is clamped to 0..1, and an unknown total of 0 keeps it at 0; for example, 3
         * MiB of 12 MiB gives 0.25.
         */
        val fraction: Float get() = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
    }

    /**
     * 查询是否存在比 [currentVersionName] 更新的已发布版本（不下载）。
     */
    suspend fun probeLatest(currentVersionName: String): ProbeResult {
        return try {
            // A null here means both sources failed or neither returned a usable release.
            val release = AppUpdate.fetchMergedLatestRelease()
                ?: return AppUpdate.ProbeResult.Failed(
                    "无法获取最新版本（Gitee / GitHub 均失败）。\n可到网页下载：\nhttps://gitee.example/owner/app/releases\nhttps://github.example/owner/app/releases/latest",
                )
            val curNorm = AppUpdate.normalizeVersion(currentVersionName)
            val pubNorm = AppUpdate.normalizeVersion(release.versionName)
            // Both sides are normalized first, so 1.22.3-debug compares as 1.22.3; a positive
            // result means the published version is newer.
            val cmp = AppUpdate.compareVersion(pubNorm, curNorm)
            // An equal or older published version counts as latest; local marks an installed build
            // newer than the release.
            if (cmp <= 0) {
                AppUpdate.ProbeResult.AlreadyLatest(
                    current = currentVersionName.removeSuffix("-debug"),
                    latestPublished = release.versionName,
                    remoteLooksOld = cmp < 0,
                )
            } else {
                AppUpdate.ProbeResult.UpdateAvailable(
                    current = currentVersionName.removeSuffix("-debug"),
                    release = release,
                )
            }
        } catch (x: Throwable) {
            // Every error becomes a Failed result, so callers never see an exception.
            AppUpdate.ProbeResult.Failed(AppUpdate.friendlyError(x))
        }
    }

    /** 两个来源各取最新的正式版，再取其中版本号较高者；两个都失败时为 null。 */
    suspend fun fetchMergedLatestRelease(): Release? = coroutineScope {
        // Each source runs in its own IO coroutine and its errors become null, so one failing
        // source does not cancel the other.
        SOURCES.map { (name, url) -> async(Dispatchers.IO) { runCatching { latestOf(name, url) }.getOrNull() } }
            .mapNotNull { it.await() }
            .reduceOrNull { a, b -> if (compareVersion(normalizeVersion(b.versionName), normalizeVersion(a.versionName)) > 0) b else a }
    }

    /** 两个来源的正式版合在一起（同一版本只留一条），新的在前；更新日志用。 */
    suspend fun fetchReleaseNotes(): List<Release> = coroutineScope {
        SOURCES.map { (name, url) -> async(Dispatchers.IO) { runCatching { releasesOf(name, url) }.getOrDefault(emptyList()) } }
            .flatMap { it.await() }
            .distinctBy { it.versionName }
            .sortedWith { a, b -> compareVersion(b.versionName, a.versionName) }
    }

    private fun latestOf(source: String, url: String): Release? =
        releasesOf(source, url).reduceOrNull { a, b -> if (compareVersion(b.versionName, a.versionName) > 0) b else a }

    private fun releasesOf(source: String, url: String): List<Release> {
        val conn = open(url)
        val list = try {
            // A non-2xx status throws; both callers turn that into null or an empty list through
            // runCatching.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            JSONArray(conn.inputStream.use { it.bufferedReader(Charsets.UTF_8).readText() })
        } finally {
            conn.disconnect()
        }
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            .filter { !it.optBoolean("prerelease") && normalizeVersion(it.optString("tag_name")).isNotEmpty() }
            .map { r ->
                val apk = r.optJSONArray("assets")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
                    ?.firstOrNull { it.optString("name").endsWith(".apk") }
                // A release with no .apk asset keeps an empty apkUrl and a size of 0, and download
                // refuses such a release.
                Release(
                    versionName = normalizeVersion(r.optString("tag_name")),
                    notes = r.optString("body"),
                    apkUrl = apk?.optString("browser_download_url").orEmpty(),
                    apkSize = apk?.optLong("size") ?: 0L,
                    source = source,
                )
            }
    }

    /** "v1.23.0"、"1.22.3-debug"、"1.22.3(326)" 都取数字与点的部分。 */
    fun normalizeVersion(name: String): String =
        Regex("""\d+(\.\d+)*""").find(name.trim().removePrefix("v").removePrefix("V"))?.value.orEmpty()

    /** 按段比较数字，缺的段当 0（1.23 与 1.23.0 相同）。 */
    fun compareVersion(a: String, b: String): Int {
        // Segments are compared as numbers, so 1.10 against 1.9 compares 10 with 9 and returns a
        // positive result, unlike a string comparison.
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /**
     * The order matters: the first two are IOException subtypes and would otherwise fall into the
     * generic network branch.
     */
    fun friendlyError(x: Throwable): String = when (x) {
        is UnknownHostException -> "网络不可用或无法解析服务器地址"
        is SocketTimeoutException -> "连接超时，请稍后重试"
        is IOException -> "网络错误：${x.message ?: "未知"}"
        else -> x.message ?: x.javaClass.simpleName
    }

    /** 下载 [release] 的安装包到 [dir]，边下边报进度；返回下载好的文件。 */
    suspend fun download(release: Release, dir: File, onProgress: (DownloadProgress) -> Unit): File =
        withContext(Dispatchers.IO) {
            if (release.apkUrl.isBlank()) throw IOException("该版本没有安装包")
            dir.mkdirs()
            // Writing to a .part file first means the final apk name only appears once the
            // download has finished and its length matches.
            val file = File(dir, "melsanix-${release.versionName}.apk")
            val part = File(dir, file.name + ".part")
            val conn = open(release.apkUrl)
            try {
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                // The server's length wins; if it is unknown, the size listed in the release is
                // used, and if that is 0 as well, no length check happens.
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: release.apkSize
                var done = 0L
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            emitProgress(onProgress, DownloadProgress(done, total))
                        }
                    }
                }
                // For example, with a total of 5,000,000 and a stream that ends at 4,200,000
                // bytes, this throws and the .part file stays in dir.
                if (total > 0 && done != total) throw IOException("下载不完整（$done / $total）")
            } finally {
                conn.disconnect()
            }
            // When renaming fails, the part is copied over any existing apk and then deleted.
            if (!part.renameTo(file)) {
                part.copyTo(file, overwrite = true)
                part.delete()
            }
            file
        }

    /**
     * [AppUpdate] 下载过程中分发进度快照。
     */
    suspend fun emitProgress(
        onProgress: (AppUpdate.DownloadProgress) -> Unit,
        progress: AppUpdate.DownloadProgress,
    ) {
        // Called on the caller's context, with no thread switch here.
        onProgress(progress)
    }

    private fun open(url: String): HttpURLConnection {
        val base = System.getProperty(BASE_PROPERTY)?.trimEnd('/').orEmpty()
        val target = if (base.isEmpty()) url else Regex("""https?://([^/]+\.example)(/.*)?""").matchEntire(url)
            ?.let { "$base/${it.groupValues[1]}${it.groupValues[2]}" } ?: url
        return (URL(target).openConnection() as HttpURLConnection).apply {
            // A read that stalls for 20 seconds ends the request with a SocketTimeoutException,
            // which friendlyError reports as a timeout.
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
        }
    }
}
