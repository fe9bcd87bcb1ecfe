package com.melsanix.mobile.ui.components

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.melsanix.mobile.ui.theme.appearanceTokens

// TODO([screens A]) stub: LineFrame, SectionTitle, MelsanixImageLoader and normalizeCoverUrl are [screens A]'s;
// these stand in until theirs land.

/** A bordered frame in the appearance's corner; clickable when [onClick] is given. */
@Composable
fun LineFrame(
    modifier: Modifier = Modifier,
    contentPadding: Dp = 12.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val tokens = appearanceTokens()
    val shape = RoundedCornerShape(tokens.cardCorner)
    Box(
        modifier
            .clip(shape)
            .border(tokens.borderWidth, MaterialTheme.colorScheme.outline, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
    ) { content() }
}

@Composable
fun SectionTitle(
    title: String,
    action: (@Composable () -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        extra?.invoke()
        action?.invoke()
    }
}

object MelsanixImageLoader {
    @Volatile private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader =
        loader ?: synchronized(this) { loader ?: ImageLoader(context.applicationContext).also { loader = it } }
}

/** Bilibili covers may come scheme-less ("//i0.hdslb.com/..."). */
fun normalizeCoverUrl(url: String?): String? =
    url?.trim()?.takeIf { it.isNotEmpty() }?.let { if (it.startsWith("//")) "https:$it" else it }
