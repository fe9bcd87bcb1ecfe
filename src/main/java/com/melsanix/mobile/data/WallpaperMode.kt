/*
 * Wallpaper modes keyed by their stored id; fromId turns a null or unknown id into Daily.
 */
package com.melsanix.mobile.data

enum class WallpaperMode(val id: String, val label: String) {
    Daily("daily", "每日随机"),
    Pinned("pinned", "固定这张"),
    Custom("custom", "相册自选");

    companion object {
        fun fromId(id: String?): WallpaperMode = entries.firstOrNull { it.id == id } ?: Daily
    }
}
