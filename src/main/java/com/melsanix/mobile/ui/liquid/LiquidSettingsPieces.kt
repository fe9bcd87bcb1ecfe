package com.melsanix.mobile.ui.liquid

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.WallpaperMode
import com.melsanix.mobile.ui.theme.LiquidTokens
import com.melsanix.mobile.ui.theme.LiquidType
import com.melsanix.mobile.ui.theme.iosClickable
import com.melsanix.mobile.ui.theme.liquidTokens

/** A translucent pane over the wallpaper, filled by the liquid tokens' alpha. */
@Composable
internal fun GlassSurface(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(16.dp), content: @Composable BoxScope.() -> Unit) {
    val fill = liquidTokens().fillAlpha
    Box(
        modifier
            .clip(shape)
            .background(Color(0xFF1C1B22).copy(alpha = fill))
            .border(0.6.dp, Color.White.copy(alpha = 0.16f), shape),
        content = content,
    )
}

@Composable
internal fun GlassDivider(startInset: Dp) {
    HorizontalDivider(Modifier.padding(start = startInset), thickness = 0.5.dp, color = Color.White.copy(alpha = 0.12f))
}

@Composable
internal fun InsetGroup(content: @Composable ColumnScope.() -> Unit) {
    GlassSurface(Modifier.fillMaxWidth()) { Column(content = content) }
}

@Composable
internal fun LiquidNavRow(title: String, onClick: () -> Unit, trailing: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}) {
    Row(
        Modifier.fillMaxWidth().iosClickable(0.98f, onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = LiquidType.body)
        trailing()
    }
}

@Composable
internal fun LiquidPageHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
        Text(title, style = LiquidType.largeTitle)
    }
}

@Composable
internal fun ThemePreviewCard(title: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier, content: @Composable () -> Unit) {
    val accent = liquidTokens().accent
    Column(modifier.iosClickable(0.97f, onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(14.dp))
                .border(if (selected) 2.dp else 0.6.dp, if (selected) accent else Color.White.copy(alpha = 0.2f), RoundedCornerShape(14.dp)),
        ) { content() }
        Spacer(Modifier.height(6.dp))
        Text(title, color = if (selected) accent else MaterialTheme.colorScheme.onSurface, style = LiquidType.subhead)
    }
}

/** The line-sketch look in small: paper with two ruled lines. */
@Composable
internal fun ClassicMiniPreview() {
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F5F0)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(3) { Box(Modifier.fillMaxWidth(if (it == 0) 0.5f else 1f).height(12.dp).border(1.dp, Color(0xFF111114))) }
    }
}

@Composable
internal fun CanvasMiniPreview(wallpaperPath: String?) {
    Box(Modifier.fillMaxSize().background(Color(0xFF2A2633))) {
        WallpaperImage(wallpaperPath, Modifier.fillMaxSize())
        GlassSurface(Modifier.align(Alignment.BottomCenter).padding(10.dp).fillMaxWidth().height(22.dp), RoundedCornerShape(11.dp)) {}
    }
}

/** The wallpaper file drawn to fill, or nothing when it cannot be read. */
@Composable
internal fun WallpaperImage(path: String?, modifier: Modifier) {
    val bitmap = remember(path) { path?.let { runCatching { BitmapFactory.decodeFile(it)?.asImageBitmap() }.getOrNull() } } ?: return
    Image(bitmap, null, modifier, contentScale = ContentScale.Crop)
}

/** The Canvas theme's backdrop: the wallpaper, blurred by [ThemeSettings.wallpaperBlur] and dimmed under a scrim. */
@Composable
fun CanvasWallpaper(settings: ThemeSettings, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Color(0xFF1C1A22))) {
        val blur = (settings.wallpaperBlur * 24f).dp
        WallpaperImage(settings.wallpaperPath, Modifier.fillMaxSize().then(if (blur > 0.dp) Modifier.blur(blur) else Modifier))
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = settings.wallpaperDim.coerceIn(0f, 0.9f))))
    }
}

@Composable
internal fun WallpaperModeGroup(onWallpaperMode: (WallpaperMode) -> Unit, onPinWallpaper: () -> Unit, settings: ThemeSettings, tokens: LiquidTokens) {
    WallpaperMode.entries.forEachIndexed { index, mode ->
        // "Pinned" keeps the wallpaper shown now, so it goes through the pin action.
        LiquidNavRow(mode.label, { if (mode == WallpaperMode.Pinned) onPinWallpaper() else onWallpaperMode(mode) }) {
            if (settings.wallpaperMode == mode) Text("●", color = tokens.accent)
        }
        if (index != WallpaperMode.entries.lastIndex) InsetDivider.text()
    }
}

@Composable
internal fun WallpaperActionGroup(
    onRollWallpaper: () -> Unit,
    onDownloadWallpaper: () -> Unit,
    pick: ManagedActivityResultLauncher<String, Uri?>,
    settings: ThemeSettings,
    tokens: LiquidTokens,
) {
    LiquidNavRow("换一张", onRollWallpaper)
    InsetDivider.text()
    LiquidNavRow("从相册选", { pick.launch("image/*") })
    InsetDivider.text()
    LiquidNavRow("存到相册", onDownloadWallpaper) {
        Text(if (settings.wallpaperPath != null) "保存" else "暂无壁纸", color = tokens.accent, style = LiquidType.footnote)
    }
}

@Composable
internal fun FollowColorGroup(onFollowWallpaperColor: (Boolean) -> Unit, tokens: LiquidTokens, settings: ThemeSettings) {
    LiquidNavRow("跟随壁纸取色", { onFollowWallpaperColor(!settings.followWallpaperColor) }) {
        Switch(
            settings.followWallpaperColor,
            onFollowWallpaperColor,
            colors = SwitchDefaults.colors(checkedTrackColor = tokens.accent),
        )
    }
}

@Composable
internal fun WallpaperDimGroup(settings: ThemeSettings, onWallpaperDim: (Float) -> Unit, tokens: LiquidTokens) {
    LiquidSlider("亮", "暗", settings.wallpaperDim, onWallpaperDim, tokens)
}

@Composable
internal fun WallpaperBlurGroup(settings: ThemeSettings, onWallpaperBlur: (Float) -> Unit, tokens: LiquidTokens) {
    LiquidSlider("清晰", "朦胧", settings.wallpaperBlur, onWallpaperBlur, tokens)
}

@Composable
private fun LiquidSlider(low: String, high: String, value: Float, onChange: (Float) -> Unit, tokens: LiquidTokens) {
    Column(Modifier.padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(low, color = MaterialTheme.colorScheme.onSurfaceVariant, style = LiquidType.footnote)
            Text(high, color = MaterialTheme.colorScheme.onSurfaceVariant, style = LiquidType.footnote)
        }
        Slider(value, onChange, colors = SliderDefaults.colors(thumbColor = tokens.accent, activeTrackColor = tokens.accent))
    }
}
