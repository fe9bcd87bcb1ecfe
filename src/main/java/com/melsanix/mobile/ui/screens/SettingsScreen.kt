/*
 * Builds settings as a single LazyColumn. The appearance part depends on isLiquidTheme(): the
 * liquid theme hands that part to LiquidSettingsListContent, and the other theme draws a back row
 * followed by four item builders. Both then end with the same playback and library section from
 * playbackAndLibraryItems. Two activity-result launchers turn picked documents into URI strings
 * for onPickWallpaper and onSetLocalFolder, and a cancelled pick returns null and calls nothing.
 * The remaining rows are small private composables that read their arguments and forward taps.
 */
package com.melsanix.mobile.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.ColorTheme
import com.melsanix.mobile.data.LiquidAppearance
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.data.WallpaperMode
import com.melsanix.mobile.ui.components.LineFrame
import com.melsanix.mobile.ui.components.SectionTitle
import com.melsanix.mobile.ui.liquid.LiquidSettingsListContent
import com.melsanix.mobile.ui.theme.isLiquidTheme
import com.melsanix.mobile.ui.theme.liquidTokens

/** Settings: the liquid list in the Canvas theme, the line-sketch sections otherwise; playback and library below. */
@Composable
fun SettingsScreen(
    themeSettings: ThemeSettings,
    videoMode: Boolean,
    gestureMode: VideoGestureMode,
    onBack: () -> Unit,
    onTheme: (VisualTheme) -> Unit,
    onAppearance: (AppearanceMode) -> Unit,
    onColorTheme: (ColorTheme) -> Unit,
    onLiquidMode: (LiquidAppearance) -> Unit,
    onLiquidBlur: (Float) -> Unit,
    onVideoMode: (Boolean) -> Unit,
    onGestureMode: (VideoGestureMode) -> Unit,
    onSetLocalFolder: (String) -> Unit,
    onClearLocalFolder: () -> Unit,
    onVolumeBoost: (Float) -> Unit,
    onVideoBrightness: (Float) -> Unit,
    onVideoSpeed: (Float) -> Unit,
    onMusicOnly: (Boolean) -> Unit,
    onWallpaper: (WallpaperMode) -> Unit,
    onExportLibrary: () -> Unit,
    onImportLibrary: () -> Unit,
    onBackupToCloud: () -> Unit,
    modifier: Modifier = Modifier,
    player: PlayerSettings = PlayerSettings(),
    onPinWallpaper: () -> Unit = {},
    onRollWallpaper: () -> Unit = {},
    onSaveWallpaper: () -> Unit = {},
    onPickWallpaper: (String) -> Unit = {},
    onFollowWallpaperColor: (Boolean) -> Unit = {},
    onWallpaperDim: (Float) -> Unit = {},
    onGlassTint: (Float) -> Unit = {},
) {
    val liquid = isLiquidTheme()
    val tokens = liquidTokens()
    // This GetContent launcher is handed only to the liquid content. The plain branch offers no
    // wallpaper picking.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onPickWallpaper(uri.toString())
    }
    // This opens the system folder tree picker. It is launched below with a null starting
    // location.
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) onSetLocalFolder(uri.toString())
    }
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (liquid) {
            // LiquidSettingsListContent returns a function, which is applied to this LazyListScope
            // to add its items.
            LiquidSettingsListContent(
                themeSettings, onBack, onTheme, onAppearance, tokens, onLiquidMode, onGestureMode,
                onPinWallpaper, onRollWallpaper, onSaveWallpaper, pick,
                onWallpaper, onFollowWallpaperColor, onWallpaperDim, onLiquidBlur, onGlassTint, gestureMode,
            )(this)
        } else {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
                    Text("设置", style = MaterialTheme.typography.titleLarge)
                }
            }
            // Each item builder returns a function that is called with this item's scope inside a
            // padded Column.
            item { Column(Modifier.padding(horizontal = 16.dp)) { GestureModeItem(gestureMode, onGestureMode)(this@item) } }
            item { Column(Modifier.padding(horizontal = 16.dp)) { VisualThemeItem(themeSettings, onTheme)(this@item) } }
            item { Column(Modifier.padding(horizontal = 16.dp)) { AppearanceItem(themeSettings, onAppearance)(this@item) } }
            item { Column(Modifier.padding(horizontal = 16.dp)) { ColorThemeItem(themeSettings, onColorTheme)(this@item) } }
        }
        // Both branches end with the same playback and library items, so these appear in both
        // themes.
        playbackAndLibraryItems(
            videoMode, player, onVideoMode, onMusicOnly, onVolumeBoost, onVideoBrightness, onVideoSpeed,
            { folder.launch(null) }, onClearLocalFolder, onExportLibrary, onImportLibrary, onBackupToCloud,
        )
    }
}

/**
 * Adds exactly two lazy items, playback and library, each as a padded column with a section title.
 */
private fun LazyListScope.playbackAndLibraryItems(
    videoMode: Boolean,
    player: PlayerSettings,
    onVideoMode: (Boolean) -> Unit,
    onMusicOnly: (Boolean) -> Unit,
    onVolumeBoost: (Float) -> Unit,
    onVideoBrightness: (Float) -> Unit,
    onVideoSpeed: (Float) -> Unit,
    onPickFolder: () -> Unit,
    onClearLocalFolder: () -> Unit,
    onExportLibrary: () -> Unit,
    onImportLibrary: () -> Unit,
    onBackupToCloud: () -> Unit,
) {
    item {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("播放")
            SwitchRow("视频模式", "播放时显示画面", videoMode, onVideoMode)
            SwitchRow("只推荐音乐", "推荐流略过非音乐内容", player.musicOnly, onMusicOnly)
            // Only volume passes a selected value, and it is highlighted on exact float equality
            // with player.volumeBoostDb. For example, 3f shows "+3dB".
            ChoiceRow("音量增强", listOf(0f, 3f, 6f, 9f), player.volumeBoostDb, { "+${it.toInt()}dB" }, onVolumeBoost)
            // With no selected value, no speed is highlighted. Float toString makes the labels
            // "0.75x", "1.0x", "1.25x", "1.5x" and "2.0x".
            ChoiceRow("视频倍速", listOf(0.75f, 1f, 1.25f, 1.5f, 2f), null, { "${it}x" }, onVideoSpeed)
            // The two brightness options send -0.1f and 0.1f unchanged. The label depends only on
            // the sign.
            ChoiceRow("视频亮度", listOf(-0.1f, 0.1f), null, { if (it < 0) "调暗" else "调亮" }, onVideoBrightness)
        }
    }
    item {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("曲库")
            LineFrame(Modifier.fillMaxWidth(), 0.dp) {
                Column {
                    // The subtitle shows the stored URI string, or "未设置" when it is null. The
                    // clear link appears only when a folder is set.
                    MeNavRow(Icons.Outlined.Folder, "本地音乐文件夹", player.localFolderUri ?: "未设置", onPickFolder, trailing = {
                        if (player.localFolderUri != null) {
                            Text("清除", Modifier.clickable(onClick = onClearLocalFolder).padding(8.dp), color = MaterialTheme.colorScheme.primary)
                        }
                    })
                    SettingsActionRow("导出曲库", "存到 下载/Melsanix", onExportLibrary)
                    SettingsActionRow("导入曲库", "读取 下载/Melsanix 里最新的导出", onImportLibrary)
                    SettingsActionRow("备份到云端", "上传曲库文件", onBackupToCloud)
                }
            }
        }
    }
}

/**
 * The whole column is the tap target for the action.
 */
@Composable
private fun SettingsActionRow(title: String, subtitle: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(14.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping the row sends !checked, and the Switch sends its own new value, so both paths
    // deliver the same boolean.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked, onChange)
    }
}

@Composable
private fun ChoiceRow(title: String, values: List<Float>, selected: Float?, label: (Float) -> String, onPick: (Float) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        values.forEach { v ->
            LineFrame(Modifier, 6.dp, { onPick(v) }) {
                Text(label(v), color = if (v == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** One selectable line: a dot when [selected], the label and an optional subtitle. */
@Composable
internal fun SelectRow(label: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    LineFrame(Modifier.fillMaxWidth(), 12.dp, onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.titleMedium)
                // A blank subtitle removes the second line entirely instead of leaving an empty
                // gap.
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (selected) Text("●", color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** A colour theme with a swatch of its primary colour. */
@Composable
internal fun ColorThemeRow(theme: ColorTheme, selected: Boolean, onClick: () -> Unit) {
    // Because this when is used as an expression, it must cover every ColorTheme. Adding a theme
    // will not compile until it has a swatch here.
    val swatch = when (theme) {
        ColorTheme.LineSketchMono -> Color(0xFF111114)
        ColorTheme.Catppuccin -> Color(0xFFCBA6F7)
    }
    LineFrame(Modifier.fillMaxWidth(), 12.dp, onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The swatch is an 18dp filled circle placed before the theme label.
            Box(Modifier.size(18.dp).background(swatch, CircleShape))
            Spacer(Modifier.width(12.dp))
            Text(theme.label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            if (selected) Text("●", color = MaterialTheme.colorScheme.primary)
        }
    }
}
