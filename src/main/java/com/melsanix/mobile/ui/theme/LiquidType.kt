package com.melsanix.mobile.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles of the app theme, all using the platform sans-serif font family.
 */
object LiquidType {
    // Large Title — 30sp medium, slightly tightened tracking
    val largeTitle = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.3).sp,
        lineHeight = 36.sp,
    )

    // Title 2 — 22sp medium
    val title2 = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 28.sp,
    )

    // Title 3 — 20sp medium
    val title3 = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 25.sp,
    )

    // Headline — 17sp medium
    val headline = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 22.sp,
    )

    // Body — 16sp regular
    val body = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 22.sp,
    )

    // Subheadline — 14sp regular
    val subhead = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 19.sp,
    )

    // Footnote — 12sp regular
    val footnote = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 16.sp,
    )

    // Caption — 11sp medium
    val caption = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 13.sp,
    )
}

/** Material roles mapped onto [LiquidType] for the Canvas theme. */
val LiquidTypography = Typography(
    displayLarge = LiquidType.largeTitle,
    headlineMedium = LiquidType.title2,
    titleLarge = LiquidType.title3,
    titleMedium = LiquidType.headline,
    bodyLarge = LiquidType.body,
    bodyMedium = LiquidType.subhead,
    bodySmall = LiquidType.footnote,
    labelLarge = LiquidType.subhead,
    labelSmall = LiquidType.caption,
)
