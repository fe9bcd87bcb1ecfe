/*
 * Visual themes with a stored id; fromId maps "liquid_glass" to Canvas and null or unknown ids to
 * Classic.
 */
package com.melsanix.mobile.data

enum class VisualTheme(val id: String, val label: String) {
    Classic("classic", "简约"),
    Canvas("canvas", "画境");

    companion object {
        fun fromId(id: String?): VisualTheme = when (id) {
            "liquid_glass" -> Canvas
            else -> entries.firstOrNull { it.id == id } ?: Classic
        }
    }
}
