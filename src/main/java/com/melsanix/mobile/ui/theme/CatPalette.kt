package com.melsanix.mobile.ui.theme

import androidx.compose.ui.graphics.Color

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
