/*
 * Persists theme and wallpaper settings in a preferences DataStore and manages the wallpaper image
 * files kept in a "wallpaper" folder under the app's files directory. ThemePrefs.flow maps the
 * stored keys into a ThemeSettings, using defaults for missing or unknown values, and picks the
 * wallpaper to show through resolveCurrentWallpaperFile. Wallpaper writers first write a file on
 * the IO dispatcher and only then record it in the store, deleting the file the old key pointed
 * to. The custom image is stored by absolute path, while pinned and daily images are stored by
 * file name inside the folder.
 */
package com.melsanix.mobile.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlin.random.Random

/**
 * The delegate keeps one DataStore for this file per process, and DataStore does not allow two
 * active instances on the same file.
 */
private val Context.themeStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_theme")

fun resolveCurrentWallpaperFile(
    storedPath: String?,
    mode: WallpaperMode,
    pin: File,
    daily: File,
    minBytes: Long = 80L,
): File? {
    // A file counts only if it exists and is larger than minBytes, so an empty or truncated file
    // is skipped; for example, a 50-byte file with the default of 80 is treated as missing.
    fun File.usable(): Boolean = exists() && length() > minBytes
    // A stored custom path wins over any mode while its file is still usable.
    storedPath?.let { File(it).takeIf(File::usable) }?.let { return it }
    return when (mode) {
        WallpaperMode.Daily -> daily.takeIf(File::usable)
        // Pinned and Custom fall back to the pin file, then to the daily one; for example, Custom
        // mode with its image deleted and no pin shows the daily image.
        WallpaperMode.Pinned, WallpaperMode.Custom -> pin.takeIf(File::usable) ?: daily.takeIf(File::usable)
    }
}

/**
 * Derives the export extension and MIME type from the file name alone, ignoring case; any other
 * name, including one with no extension, is reported as webp.
 */
fun wallpaperExportType(file: File): Pair<String, String> {
    val name = file.name.lowercase()
    return when {
        name.endsWith(".jpg") || name.endsWith(".jpeg") -> "jpg" to "image/jpeg"
        name.endsWith(".png") -> "png" to "image/png"
        else -> "webp" to "image/webp"
    }
}

enum class AppearanceMode(val label: String) {
    LineSketch("线稿"),
    SoftGlass("柔光玻璃"),
}

enum class ColorTheme(val label: String) {
    LineSketchMono("黑白线稿"),
    Catppuccin("猫布奇诺"),
}

enum class LiquidAppearance(val label: String) {
    FollowSystem("跟随系统"),
    Light("浅色"),
    Dark("深色"),
}

/**
 * Snapshot of all theme options; these defaults match the fallbacks ThemePrefs.flow uses for unset
 * keys.
 */
data class ThemeSettings(
    val visualTheme: VisualTheme = VisualTheme.Classic,
    val appearance: AppearanceMode = AppearanceMode.LineSketch,
    val colorTheme: ColorTheme = ColorTheme.LineSketchMono,
    val liquidAppearance: LiquidAppearance = LiquidAppearance.FollowSystem,
    val glassTint: Float = 0.42f,
    val wallpaperMode: WallpaperMode = WallpaperMode.Daily,
    // The wallpaper shown now (resolveCurrentWallpaperFile), or null while there is none.
    val wallpaperPath: String? = null,
    val wallpaperDim: Float = 0.55f,
    val wallpaperBlur: Float = 0f,
    val followWallpaperColor: Boolean = true,
)

/** Base URL of the daily-wallpaper server; unset, no wallpaper is fetched. */
internal const val WALLPAPER_BASE_PROPERTY = "melsanix.wallpaper.base"

class ThemePrefs(context: Context) {
    /**
     * The application context is used so that holding this object does not keep an Activity alive.
     */
    private val app = context.applicationContext
    private val store = app.themeStore
    /**
     * This is a getter, not a field: each access builds the folder File and calls mkdirs, so the
     * folder is recreated if it was removed.
     */
    private val dir get() = File(app.filesDir, "wallpaper").apply { mkdirs() }

    /**
     * Emits a new ThemeSettings on every store change, and enums are matched by name or id with
     * defaults for unset or unknown values. wallpaperPath is checked against the disk only when a
     * value is emitted, so a file deleted later goes unnoticed until the next store change.
     */
    val flow: Flow<ThemeSettings> = store.data.map { p ->
        val mode = WallpaperMode.fromId(p[WALLPAPER_MODE])
        ThemeSettings(
            visualTheme = VisualTheme.fromId(p[VISUAL_THEME]),
            appearance = AppearanceMode.entries.firstOrNull { it.name == p[APPEARANCE] } ?: AppearanceMode.LineSketch,
            colorTheme = ColorTheme.entries.firstOrNull { it.name == p[COLOR_THEME] } ?: ColorTheme.LineSketchMono,
            liquidAppearance = LiquidAppearance.entries.firstOrNull { it.name == p[LIQUID_APPEARANCE] }
                ?: LiquidAppearance.FollowSystem,
            glassTint = p[GLASS_TINT] ?: 0.42f,
            wallpaperMode = mode,
            wallpaperPath = currentFile(p)?.absolutePath,
            wallpaperDim = p[WALLPAPER_DIM] ?: 0.55f,
            wallpaperBlur = p[WALLPAPER_BLUR] ?: 0f,
            followWallpaperColor = p[FOLLOW_WALLPAPER_COLOR] ?: true,
        )
    }

    /**
     * The visual theme and wallpaper mode persist their id, while the other enums persist their
     * constant name, so renaming a constant sends that stored choice back to its default.
     */
    suspend fun setVisualTheme(theme: VisualTheme) { store.edit { it[VISUAL_THEME] = theme.id } }
    suspend fun setAppearance(mode: AppearanceMode) { store.edit { it[APPEARANCE] = mode.name } }
    suspend fun setColorTheme(theme: ColorTheme) { store.edit { it[COLOR_THEME] = theme.name } }
    suspend fun setLiquidAppearance(appearance: LiquidAppearance) { store.edit { it[LIQUID_APPEARANCE] = appearance.name } }
    suspend fun setGlassTint(tint: Float) { store.edit { it[GLASS_TINT] = tint } }
    suspend fun setWallpaperMode(mode: WallpaperMode) { store.edit { it[WALLPAPER_MODE] = mode.id } }
    suspend fun setWallpaperDim(dim: Float) { store.edit { it[WALLPAPER_DIM] = dim } }
    suspend fun setWallpaperBlur(blur: Float) { store.edit { it[WALLPAPER_BLUR] = blur } }
    suspend fun setFollowWallpaperColor(follow: Boolean) { store.edit { it[FOLLOW_WALLPAPER_COLOR] = follow } }

    /** Copies the picked image into app storage; it then wins over the pinned and daily ones. */
    suspend fun setWallpaperFromUri(uri: String) {
        val parsed = Uri.parse(uri)
        // The extension follows the MIME type reported for the picked URI; a null or unknown type
        // is saved as jpg.
        val ext = when (app.contentResolver.getType(parsed)) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        // The timestamped name gives each pick a new path, so wallpaperPath changes even when the
        // same image is picked again.
        val file = File(dir, "custom-${System.currentTimeMillis()}.$ext")
        // The copy counts as done only if nothing throws and the file is present. With a null
        // input stream the output is never opened, the file stays absent, and the pick fails.
        val copied = withContext(Dispatchers.IO) {
            runCatching {
                app.contentResolver.openInputStream(parsed)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            }.isSuccess && file.exists()
        }
        // A failed copy removes any partial file and leaves the stored settings untouched.
        if (!copied) {
            file.delete()
            return
        }
        // The old custom file is deleted in the same edit that replaces its path, and the mode
        // switches to Custom.
        store.edit {
            it[WALLPAPER_PATH]?.let { old -> File(old).delete() }
            it[WALLPAPER_PATH] = file.absolutePath
            it[WALLPAPER_MODE] = WallpaperMode.Custom.id
        }
    }

    suspend fun clearWallpaper() {
        // Deletes the custom image and returns to Daily mode; the pinned and daily files and their
        // keys are kept.
        store.edit {
            it[WALLPAPER_PATH]?.let { old -> File(old).delete() }
            it.remove(WALLPAPER_PATH)
            it[WALLPAPER_MODE] = WallpaperMode.Daily.id
        }
    }

    /** Keeps the wallpaper shown now as the pinned one. */
    suspend fun pinCurrentWallpaper() {
        // Copies whatever resolveCurrentWallpaperFile shows now, whether custom, pinned or daily;
        // nothing happens when no usable file exists.
        val current = currentFile(store.data.first()) ?: return
        val pin = File(dir, "pinned-${System.currentTimeMillis()}.${current.extension}")
        // The copy runs before the old pin is deleted, so pinning the current pin still works. A
        // copy failure throws out of this method before the store changes.
        withContext(Dispatchers.IO) { current.copyTo(pin, overwrite = true) }
        // With WALLPAPER_PATH removed, Pinned mode resolves to the new pin file.
        store.edit {
            // PIN_FILE holds a name relative to dir, not a full path.
            it[PIN_FILE]?.let { old -> File(dir, old).delete() }
            it[PIN_FILE] = pin.name
            it.remove(WALLPAPER_PATH)
            it[WALLPAPER_MODE] = WallpaperMode.Pinned.id
        }
    }

    /** Fetches today's wallpaper unless it is already here (or another mode shows a wallpaper). */
    suspend fun ensureDailyWallpaper(force: Boolean) {
        val p = store.data.first()
        // ISO-8601 local date text, which is compared with DAILY_DATE and used in the request and
        // the file name.
        val today = LocalDate.now().toString()
        if (!force) {
            val daily = p[DAILY_FILE]?.let { File(dir, it) }
            // Skip when today's image was already fetched and its file is still usable.
            if (p[DAILY_DATE] == today && daily != null && usable(daily)) return
            // Also skip when a custom or pinned image is showing; force bypasses both checks.
            if (WallpaperMode.fromId(p[WALLPAPER_MODE]) != WallpaperMode.Daily && currentFile(p) != null) return
        }
        // Seed 0 requests today's default image.
        fetchDaily(today, 0)
    }

    /** Another image for today; false when the server gives none. */
    suspend fun rollNewDailyWallpaper(): Boolean = fetchDaily(LocalDate.now().toString(), Random.nextInt(1, Int.MAX_VALUE))

    suspend fun saveCurrentWallpaperToGallery(): Boolean {
        // MediaStore RELATIVE_PATH needs API 29 (Q), so older devices just get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // Exports the same file the UI shows, or returns false when there is none.
        val file = currentFile(store.data.first()) ?: return false
        val (ext, mime) = wallpaperExportType(file)
        return withContext(Dispatchers.IO) {
            runCatching {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "melsanix-wallpaper-${System.currentTimeMillis()}.$ext")
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    // The image is saved under Pictures/Melsanix in shared storage.
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Melsanix")
                }
                val resolver = app.contentResolver
                // A null insert result, a null output stream or any exception all yield false.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
                resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                    ?: return@runCatching false
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Feeds the stored keys to resolveCurrentWallpaperFile; when no pin or daily name is stored,
     * the fixed names "pinned" and "daily" are tried.
     */
    private fun currentFile(p: Preferences): File? = resolveCurrentWallpaperFile(
        p[WALLPAPER_PATH],
        WallpaperMode.fromId(p[WALLPAPER_MODE]),
        File(dir, p[PIN_FILE] ?: "pinned"),
        File(dir, p[DAILY_FILE] ?: "daily"),
    )

    /**
     * Uses the same 80-byte threshold as the default in resolveCurrentWallpaperFile.
     */
    private fun usable(file: File) = file.exists() && file.length() > 80L

    // Each image gets its own name, so a new one changes wallpaperPath and the palette follows.
    private suspend fun fetchDaily(date: String, seed: Int): Boolean {
        // Without the base property there is no network call and the result is false. Trailing
        // slashes are trimmed so the path joins with exactly one slash.
        val base = System.getProperty(WALLPAPER_BASE_PROPERTY)?.trimEnd('/') ?: return false
        val file = withContext(Dispatchers.IO) {
            runCatching {
                // Date and seed select the image; for example, seeds 0 and 7 on the same day are
                // two different requests.
                val conn = URL("$base/wallpaper?date=$date&seed=$seed").openConnection() as HttpURLConnection
                // Connect timeout is 10 s and read timeout is 20 s; a timeout throws and becomes a
                // null result.
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                try {
                    // Only HTTP 200 is accepted; any other code returns null without writing a
                    // file.
                    if (conn.responseCode != 200) return@runCatching null
                    // Parameters after ";" are dropped, so "image/png; charset=x" still maps to
                    // png; other types are saved as jpg.
                    val ext = when (conn.contentType?.substringBefore(';')?.trim()) {
                        "image/png" -> "png"
                        "image/webp" -> "webp"
                        else -> "jpg"
                    }
                    // The name is keyed by date and seed, so refetching the same pair overwrites
                    // one file.
                    val out = File(dir, "daily-$date-$seed.$ext")
                    conn.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
                    // A body of 80 bytes or less is deleted and treated as no image.
                    if (usable(out)) out else null.also { out.delete() }
                } finally {
                    // This runs on every exit from the try, including the early null return.
                    conn.disconnect()
                }
            }.getOrNull()
        } ?: return false
        store.edit {
            // The previous daily file is deleted unless it has the same name, because the same
            // date and seed reuse the file just written.
            it[DAILY_FILE]?.takeIf { old -> old != file.name }?.let { old -> File(dir, old).delete() }
            it[DAILY_FILE] = file.name
            // DAILY_DATE lets ensureDailyWallpaper skip refetching for the rest of the day.
            it[DAILY_DATE] = date
        }
        return true
    }

    private companion object {
        /**
         * These key strings are the names stored on disk; changing one orphans the saved value.
         */
        val VISUAL_THEME = stringPreferencesKey("visual_theme")
        val APPEARANCE = stringPreferencesKey("appearance")
        val COLOR_THEME = stringPreferencesKey("color_theme")
        val LIQUID_APPEARANCE = stringPreferencesKey("liquid_appearance")
        val GLASS_TINT = floatPreferencesKey("glass_tint")
        val WALLPAPER_MODE = stringPreferencesKey("wallpaper_mode")
        val WALLPAPER_PATH = stringPreferencesKey("wallpaper_path")
        val WALLPAPER_DIM = floatPreferencesKey("wallpaper_dim")
        val WALLPAPER_BLUR = floatPreferencesKey("wallpaper_blur")
        val FOLLOW_WALLPAPER_COLOR = booleanPreferencesKey("follow_wallpaper_color")
        val PIN_FILE = stringPreferencesKey("pin_file")
        val DAILY_FILE = stringPreferencesKey("daily_file")
        val DAILY_DATE = stringPreferencesKey("daily_date")
    }
}
