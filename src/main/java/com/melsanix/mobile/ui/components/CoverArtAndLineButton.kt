/*
 * Two small shared composables: a clipped square cover that falls back to the surface-variant
 * colour, and a text-only button that wraps TextButton.
 */
package com.melsanix.mobile.ui.components

// The cover and the line button that the library and playlist pieces call.

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun CoverArt(coverUrl: String?, modifier: Modifier = Modifier, size: Dp, shape: Shape? = null) {
    // Without a shape the corners default to 8 dp. The background shows behind the image while it
    // loads, and stays visible when there is no URL.
    Box(modifier.size(size).clip(shape ?: RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
        // A null or blank URL skips image loading, leaving only the coloured box.
        if (!coverUrl.isNullOrBlank()) AsyncImage(coverUrl, null, Modifier.size(size))
    }
}

@Composable
fun LineButton(sym: String, onClick: () -> Unit, modifier: Modifier = Modifier, filled: Boolean = false, enabled: Boolean = true) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(sym) }
}
