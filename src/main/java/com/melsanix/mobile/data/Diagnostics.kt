/*
 * Records uncaught crashes and tagged events as timestamped lines in an app-private log file, and
 * copies that log into the public Downloads folder. `install` must run first: it stores the
 * application context that `append` and `publishToDownloads` depend on, wraps the previous default
 * exception handler, and writes a boot line. Every write goes through `append` under `lock`.
 * `append` rotates the file to a single `.old` copy once it grows past `MAX_BYTES`, and starts an
 * export for boot and crash lines.
 */
package com.melsanix.mobile.data

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 闪退定位：把未捕获异常的堆栈 + 关键事件追加写入一份本地诊断日志（超过 256KB 时轮转为 .old），
 * 启动与崩溃时再尝试导出到公共 Download/Melsanix（MediaStore）。
 */
object Diagnostics {
    private const val FILE_NAME = "melsanix-diag.log"
    private const val MAX_BYTES = 256L * 1024
    private const val TAG = "MelsanixDiag"

    /**
     * Set by the first `install` call, so repeated calls do not wrap the default handler a second
     * time.
     */
    private var installed = false
    private var appContext: Context? = null
    private val lock = Any()
    /**
     * `SimpleDateFormat` is not thread-safe, so it is only formatted inside `synchronized(lock)`.
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun install(app: Application) {
        if (installed) return
        installed = true
        appContext = app.applicationContext
        // Captured before replacing it, so failures that don't come from coroutines still reach
        // the platform handler; if there was none, nothing runs after recording.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // 永远不让诊断本身二次抛错而吞掉原始崩溃。
            runCatching { recordCrash(thread, error) }
            if (error is Exception && isFromCoroutineHandler()) {
                // 由协程 CoroutineExceptionHandler（handleCoroutineException）处理的异常：只记录、不让 app 闪退。
                return@setDefaultUncaughtExceptionHandler
            }
            // Error 或非协程异常 → 正常传给原先的默认处理器。
            previous?.uncaughtException(thread, error)
        }
        log("boot", "version=1.22.3(326) " +
            "sdk=${Build.VERSION.SDK_INT} model=${Build.MANUFACTURER}/${Build.MODEL}")
    }

    /** 调用栈中有协程 CoroutineExceptionHandler（handleCoroutineException）在处理异常 → 是协程失败路径。 */
    private fun isFromCoroutineHandler(): Boolean = Throwable().stackTrace.any {
        // The `Throwable` is created inside the uncaught-exception handler, so its stack shows
        // whether a coroutine exception handler invoked this handler.
        it.className.startsWith("kotlinx.coroutines.CoroutineExceptionHandlerImplKt") ||
            (it.className.startsWith("kotlinx.coroutines.CoroutineExceptionHandlerKt") &&
                it.methodName.startsWith("handleCoroutineException"))
    }

    /** 关键路径打点，带时间戳与标签。 */
    fun log(tag: String, message: String) {
        // Logging failures are swallowed, so callers never fail because of diagnostics.
        runCatching {
            synchronized(lock) {
                val line = "${stamp.format(Date())} [$tag] $message\n"
                append(line)
            }
        }
    }

    private fun recordCrash(thread: Thread, error: Throwable) {
        val sw = StringWriter()
        PrintWriter(sw).use { error.printStackTrace(it) }
        synchronized(lock) {
            val line = "${stamp.format(Date())} [crash] thread=${thread.name} " +
                "${error.javaClass.name}: ${error.message}\n$sw\n"
            append(line)
            // 进程即将终止，这里同步导出一次。
            runCatching { publishToDownloads() }
        }
    }

    /**
     * 把诊断日志导出一份到「下载/Melsanix/」。每次导出写带时间戳的新文件（不覆盖旧的）。
     */
    fun publishToDownloads(): Boolean {
        // `MediaStore.Downloads` and `RELATIVE_PATH` need API 29, so older devices return false
        // without exporting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val context = appContext ?: return false
        val source = logFile(context)
        // A missing or empty log gives false instead of an empty export.
        if (!source.exists() || source.length() <= 0) return false
        return runCatching {
            // The millisecond timestamp in the name means each export creates a new entry rather
            // than replacing an earlier one.
            val name = "melsanix-diag-${System.currentTimeMillis()}.log"
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Melsanix")
            }
            val resolver = context.contentResolver
            // A null URI or output stream returns false, and any thrown exception also becomes
            // false through `getOrDefault`.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
            resolver.openOutputStream(uri)?.use { out ->
                FileInputStream(source).use { it.copyTo(out) }
            } ?: return@runCatching false
            true
        }.getOrDefault(false)
    }

    /**
     * `mkdirs` runs on every call, so the `logs` directory is recreated if it was deleted.
     */
    private fun logFile(context: Context): File = File(File(context.filesDir, "logs").apply { mkdirs() }, FILE_NAME)

    private fun append(line: String) {
        val context = appContext ?: return
        val file = logFile(context)
        runCatching {
            // The check runs before writing, so the file can exceed the limit by one line. For
            // example, a file of exactly 262144 bytes is still appended to, and only the next
            // write rotates it.
            if (file.exists() && file.length() > MAX_BYTES) {
                // 超限时把当前日志轮转为 .old（覆盖上一份）。
                val keep = File(file.parentFile, "$FILE_NAME.old").also { runCatching { it.delete() } }
                runCatching { file.renameTo(keep) }
            }
            file.appendText(line)
        }
        // 只在 boot/崩溃事件时自动导出到公共「下载/Melsanix/」，不每行写。
        if (line.contains("[crash]") || line.contains("[boot]")) {
            // This matches the tag text anywhere in the line, so a message containing "[crash]" or
            // "[boot]" also triggers an export.
            runCatching { publishToDownloads() }
        }
    }
}
