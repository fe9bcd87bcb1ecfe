package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.io.File

private val Context.themeStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_theme")

fun resolveCurrentWallpaperFile(
    storedPath: String?,
    mode: WallpaperMode,
    pin: File,
    daily: File,
    minBytes: Long = 80L,
): File? {
    // Needs strictly more than minBytes, so an 80-byte file fails by default.
    fun File.usable(): Boolean = exists() && length() > minBytes
    // A usable stored path wins regardless of mode.
    storedPath?.let { File(it).takeIf(File::usable) }?.let { return it }
    return when (mode) {
        WallpaperMode.Daily -> daily.takeIf(File::usable)
        // Pinned and Custom fall back to the daily file, or null if neither is usable.
        WallpaperMode.Pinned, WallpaperMode.Custom -> pin.takeIf(File::usable) ?: daily.takeIf(File::usable)
    }
}

fun wallpaperExportType(file: File): Pair<String, String> {
    val name = file.name.lowercase()
    return when {
        name.endsWith(".jpg") || name.endsWith(".jpeg") -> "jpg" to "image/jpeg"
        name.endsWith(".png") -> "png" to "image/png"
        else -> "webp" to "image/webp"
    }
}
