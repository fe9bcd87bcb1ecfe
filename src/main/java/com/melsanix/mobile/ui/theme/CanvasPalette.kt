package com.melsanix.mobile.ui.theme

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import java.io.File

/**
 * Extracts the palette for a wallpaper file. Derivation strategy:
 *
 * 1. Read at a 1/16 sample with RGB_565 so we never allocate a full-resolution bitmap, then let
 *    [Palette] pick the *dominant* swatch; its luminance sets the scrim alpha.
 * 2. Take the most *vivid* swatch as the accent.
 * 3. Fail soft: a missing, tiny, or corrupt file returns [CanvasPalette.fallback] rather than
 *    crashing.
 */
internal fun extractCanvasPalette(path: String?): CanvasPalette {
  val file = path?.takeUnless { it.isBlank() }?.let(::File) ?: return CanvasPalette.fallback
  if (!file.exists() || file.length() < 80L) return CanvasPalette.fallback
  return runCatching {
        val bounds = BitmapFactory.Options().apply { inSampleSize = 16; inPreferredConfig = Bitmap.Config.RGB_565 }
        val decoded = BitmapFactory.decodeFile(file.absolutePath, bounds) ?: return@runCatching CanvasPalette.fallback
        val palette = try {
          Palette.from(decoded).maximumColorCount(16).clearFilters().generate()
        } finally {
          decoded.recycle()
        }
        // This return leaves the whole function, not just runCatching, and still yields the
        // fallback.
        val dominant = palette.dominantSwatch ?: palette.mutedSwatch ?: return CanvasPalette.fallback
        val dominantLuminance = ColorUtils.calculateLuminance(dominant.rgb).toFloat()
        // Luminance 0 gives 0.42, which is raised to 0.50; 0.5 gives 0.66; 1 gives 0.90, which is
        // capped at 0.78. Brighter wallpapers therefore get a heavier scrim.
        val scrimAlpha = (0.42f + (dominantLuminance * 0.48f)).coerceIn(0.50f, 0.78f)
        val vibrant = palette.vibrantSwatch?.rgb
          ?: palette.lightVibrantSwatch?.rgb
          ?: palette.darkVibrantSwatch?.rgb
          ?: dominant.rgb
        CanvasPalette(
          accent = Color(liftWallpaperAccent(vibrant) or 0xFF000000.toInt()),
          paper = canvasPaper,
          glass = canvasPaper.copy(alpha = 0.74f),
          hasWallpaper = true,
          scrimAlpha = scrimAlpha,
        )
      }
      .getOrDefault(CanvasPalette.fallback)
}

/**
 * Keeps the hue of the picked swatch while enforcing a readable saturation/luminance range for UI
 * elements; near-grey colours fall back to a fixed warm tone.
 */
private fun liftWallpaperAccent(rgb: Int): Int {
  val hsl = FloatArray(3)
  ColorUtils.colorToHSL(rgb or 0xFF000000.toInt(), hsl)
  // The value carries no alpha byte; the caller ORs in full opacity.
  if (hsl[1] < 0.08f) return 0xE8D5B5
  // Saturation 0.5 becomes 0.69, while 0.2 gives 0.336 and is raised to 0.38.
  hsl[1] = (0.10f + hsl[1] * 1.18f).coerceIn(0.38f, 0.82f)
  hsl[2] = hsl[2].coerceIn(0.48f, 0.70f)
  return ColorUtils.HSLToColor(hsl)
}

/** Colours of the Canvas theme taken from the wallpaper; [minDim] is the least scrim it reads under. */
@Immutable
data class CanvasPalette(
  val accent: Color,
  val paper: Color,
  val glass: Color,
  val hasWallpaper: Boolean,
  val scrimAlpha: Float,
) {
  val minDim: Float get() = if (hasWallpaper) scrimAlpha else 0f

  companion object {
    val fallback = CanvasPalette(
      accent = CanvasGoldSoft,
      paper = canvasPaper,
      glass = canvasPaper.copy(alpha = 0.74f),
      hasWallpaper = false,
      scrimAlpha = 0.5f,
    )
  }
}
