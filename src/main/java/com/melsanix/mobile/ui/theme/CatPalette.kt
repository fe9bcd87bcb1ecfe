/*
 * Maps a colour theme plus a dark flag to a Material ColorScheme. Each theme has one light and one
 * dark CatPalette. colorSchemeFor picks one of them, starts from the Material default scheme
 * matching that palette's own light flag, then overwrites the main roles from the palette's
 * fields. Roles it does not override keep the Material defaults.
 */
package com.melsanix.mobile.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import com.melsanix.mobile.data.ColorTheme

/**
 * A set of theme colour roles; [light] is true for a light variant.
 */
private data class CatPalette(
  val base: Color,
  val mantle: Color,
  val surface0: Color,
  val surface1: Color,
  val text: Color,
  val subtext0: Color,
  val overlay0: Color,
  val mauve: Color,
  val red: Color,
  val light: Boolean,
)

/**
 * In both mono palettes mauve equals text, so primary and secondary come out as the body-text
 * colour rather than a separate hue.
 */
private val MonoLight = CatPalette(
  base = Color(0xFFF7F5F0), mantle = Color(0xFFEFECE5), surface0 = Color(0xFFE6E2D9), surface1 = Color(0xFFD9D4C9),
  text = Color(0xFF16161A), subtext0 = Color(0xFF5A5A62), overlay0 = Color(0xFF8E8E96),
  mauve = Color(0xFF16161A), red = Color(0xFFC8423B), light = true,
)

private val MonoDark = CatPalette(
  base = Color(0xFF16161A), mantle = Color(0xFF101013), surface0 = Color(0xFF26262B), surface1 = Color(0xFF33333A),
  text = Color(0xFFF7F5F0), subtext0 = Color(0xFFB5B2AB), overlay0 = Color(0xFF7A7A82),
  mauve = Color(0xFFF7F5F0), red = Color(0xFFE8506E), light = false,
)

private val Latte = CatPalette(
  base = Color(0xFFEFF1F5), mantle = Color(0xFFE6E9EF), surface0 = Color(0xFFCCD0DA), surface1 = Color(0xFFBCC0CC),
  text = Color(0xFF4C4F69), subtext0 = Color(0xFF6C6F85), overlay0 = Color(0xFF9CA0B0),
  mauve = Color(0xFF8839EF), red = Color(0xFFD20F39), light = true,
)

private val Mocha = CatPalette(
  base = Color(0xFF1E1E2E), mantle = Color(0xFF181825), surface0 = Color(0xFF313244), surface1 = Color(0xFF45475A),
  text = Color(0xFFCDD6F4), subtext0 = Color(0xFFA6ADC8), overlay0 = Color(0xFF6C7086),
  mauve = Color(0xFFCBA6F7), red = Color(0xFFF38BA8), light = false,
)

/** The Material scheme of a colour theme, in its light or dark variant. */
internal fun colorSchemeFor(colorTheme: ColorTheme, dark: Boolean): ColorScheme {
  // This when is used as a value, so it must cover every ColorTheme; each new theme needs its own
  // branch here.
  val p = when (colorTheme) {
    ColorTheme.LineSketchMono -> if (dark) MonoDark else MonoLight
    ColorTheme.Catppuccin -> if (dark) Mocha else Latte
  }
  // The base is chosen by p.light rather than by the dark argument, so any roles left unset match
  // the palette actually picked.
  val scheme = if (p.light) lightColorScheme() else darkColorScheme()
  // Here base serves as every on-colour for filled roles (onPrimary, onSecondary, onError),
  // background and surface share base, and mantle fills surfaceContainer.
  return scheme.copy(
    primary = p.mauve, onPrimary = p.base, secondary = p.mauve, onSecondary = p.base,
    background = p.base, onBackground = p.text, surface = p.base, onSurface = p.text,
    surfaceVariant = p.surface0, onSurfaceVariant = p.subtext0, surfaceContainer = p.mantle,
    outline = p.overlay0, outlineVariant = p.surface1, error = p.red, onError = p.base,
  )
}
