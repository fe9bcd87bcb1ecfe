/*
 * Builds the settings screen for one navigation destination and turns each of its callbacks into
 * work on the view model or in stored preferences. Most callbacks start a coroutine in the shared
 * coroutineScope, because the save helpers are suspend functions. The library export, import and
 * cloud backup paths go through CoroutineScope extensions that end by showing a message in a
 * snackbar. The snackbar host, the shared snackJob holder and the accessibility manager are passed
 * along to those three library actions and to the pin, roll and save wallpaper actions.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.AccessibilityManager
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.ColorTheme
import com.melsanix.mobile.data.LibraryFile
import com.melsanix.mobile.data.LiquidAppearance
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.data.WallpaperMode
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.ui.screens.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Content of the settings destination in the navigation graph. */
internal class SettingsDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val accessibilityManager: AccessibilityManager?,
    private val themeSettings: State<ThemeSettings>,
    private val playerSettings: State<PlayerSettings>,
    private val snackbarHostState: SnackbarHostState,
    private val snackJob: MutableState<Job?>
) {
    /**
     * Reads themeSettings and playerSettings through State.value during composition, so the screen
     * recomposes whenever either of them changes.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // onBack, onVideoMode and onGestureMode run directly when invoked. Every other callback
        // starts a coroutine in coroutineScope, including brightness and speed, even though their
        // helpers are not suspend functions.
        SettingsScreen(
            themeSettings = (themeSettings.value),
            videoMode = (playerSettings.value.videoMode),
            gestureMode = (playerSettings.value.gestureMode),
            onBack = { navController.popBackStack() },
            onTheme = { theme ->
                coroutineScope.launch { saveVisualTheme(theme) }
            },
            onAppearance = { mode ->
                coroutineScope.launch { saveAppearance(mode) }
            },
            onColorTheme = { theme ->
                coroutineScope.launch { saveColorTheme(theme) }
            },
            onLiquidMode = { mode ->
                coroutineScope.launch { saveLiquidAppearance(mode) }
            },
            onLiquidBlur = { blur ->
                coroutineScope.launch { saveWallpaperBlur(blur) }
            },
            onVideoMode = viewModel::setVideoMode,
            onGestureMode = viewModel::setGestureMode,
            onSetLocalFolder = { treeUri ->
                coroutineScope.launch { saveLocalFolder(treeUri) }
            },
            onClearLocalFolder = { coroutineScope.launch { clearLocalFolder() } },
            onVolumeBoost = { db -> coroutineScope.launch { saveVolumeBoost(db) } },
            onVideoBrightness = { adj ->
                coroutineScope.launch { adjustVideoBrightness(adj) }
            },
            onVideoSpeed = { speed -> coroutineScope.launch { applyVideoSpeed(speed) } },
            onMusicOnly = { on ->
                coroutineScope.launch { saveMusicOnly(on) }
            },
            onWallpaper = { mode ->
                coroutineScope.launch { saveWallpaperMode(mode) }
            },
            onExportLibrary = {
                coroutineScope.launchExportLibrary(
                    snackbarHostState,
                    snackJob,
                    accessibilityManager,
                    viewModel
                )
            },
            onImportLibrary = {
                coroutineScope.launchImportLibrary(
                    snackbarHostState,
                    snackJob,
                    accessibilityManager,
                    viewModel
                )
            },
            onBackupToCloud = {
                coroutineScope.launchBackupToCloud(
                    snackbarHostState,
                    snackJob,
                    accessibilityManager,
                    viewModel
                )
            },
            player = playerSettings.value,
            onPinWallpaper = { coroutineScope.launch { pinCurrentWallpaper(snackbarHostState, coroutineScope, snackJob, accessibilityManager, viewModel) } },
            onRollWallpaper = { coroutineScope.launch { rollDailyWallpaper(snackbarHostState, coroutineScope, snackJob, accessibilityManager, viewModel) } },
            onSaveWallpaper = { coroutineScope.launch { saveWallpaperToGallery(snackbarHostState, coroutineScope, snackJob, accessibilityManager, viewModel) } },
            onPickWallpaper = { uri -> coroutineScope.launch { setWallpaperFromUri(uri) } },
            onFollowWallpaperColor = { on -> coroutineScope.launch { applyFollowWallpaperColor(on) } },
            onWallpaperDim = { dim -> coroutineScope.launch { applyWallpaperDim(dim) } },
            onGlassTint = { tint -> coroutineScope.launch { setGlassTint(tint) } },
        )
    }

    /**
     * Thin wrappers that pass each settings change to its preference or view-model call; the
     * suspend ones need a coroutine, which is why the callbacks above launch them.
     */
    private suspend fun saveVisualTheme(theme: VisualTheme) = setVisualTheme(theme)
    private suspend fun saveAppearance(mode: AppearanceMode) = setAppearance(mode)
    private suspend fun saveColorTheme(theme: ColorTheme) = setColorTheme(theme)
    private suspend fun saveLiquidAppearance(mode: LiquidAppearance) = setLiquidAppearance(mode)
    private suspend fun saveWallpaperBlur(blur: Float) = applyWallpaperBlur(blur)
    private suspend fun saveLocalFolder(treeUri: String) = MelsanixApp.instance.playerPrefs.setLocalFolder(treeUri)
    /**
     * Clearing stores a null folder through the same setter that saves a chosen tree URI.
     */
    private suspend fun clearLocalFolder() = MelsanixApp.instance.playerPrefs.setLocalFolder(null)
    private suspend fun saveVolumeBoost(db: Float) = MelsanixApp.instance.playerPrefs.setVolumeBoostDb(db)
    private fun adjustVideoBrightness(adj: Float) = viewModel.nudgeVideoBrightness(adj)
    private fun applyVideoSpeed(speed: Float) = viewModel.setPlaybackSpeed(speed)
    private suspend fun saveMusicOnly(on: Boolean) = MelsanixApp.instance.playerPrefs.setMusicOnly(on)
    private suspend fun saveWallpaperMode(mode: WallpaperMode) = applyWallpaperMode(mode)

    // Export, import and cloud backup of the library file (local playlists and liked tracks); each reports in a snackbar.
    private suspend fun exportLibrary(snackbar: SnackbarHostState, scope: CoroutineScope, snackJob: MutableState<Job?>, a11y: AccessibilityManager?, vm: AppViewModel) {
        // Encodes the current library, writes it to Downloads, and uses the returned flag to
        // choose between the success and failure messages.
        val ok = LibraryFile.writeToDownloads(MelsanixApp.instance, LibraryFile.encode(MelsanixApp.instance))
        flashSnack(snackbar, scope, snackJob, a11y, vm, if (ok) "已导出到 下载/Melsanix" else "导出失败")
    }

    private suspend fun importLibrary(snackbar: SnackbarHostState, scope: CoroutineScope, snackJob: MutableState<Job?>, a11y: AccessibilityManager?, vm: AppViewModel) {
        // A null result skips the restore and selects the first message below.
        val text = LibraryFile.readLatestFromDownloads(MelsanixApp.instance)
        // runCatching turns any exception from restore into null, so a file that cannot be
        // restored produces a message instead of failing the coroutine. On success, added holds
        // the value placed into the last message.
        val added = text?.let { runCatching { LibraryFile.restore(MelsanixApp.instance, it) }.getOrNull() }
        // Stats are refreshed before the message is shown, whether or not the import succeeded.
        vm.refreshMeStats()
        // Order matters: when text is null, added is also null, so the text check must come first.
        // For example, a missing file gives the first message, a restore that throws gives the
        // second, and a restore returning 12 puts 12 into the third.
        flashSnack(snackbar, scope, snackJob, a11y, vm, when {
            text == null -> "下载/Melsanix 里没有曲库文件"
            added == null -> "曲库文件无法读取"
            else -> "已导入 $added 首"
        })
    }

    private suspend fun backupToCloud(snackbar: SnackbarHostState, scope: CoroutineScope, snackJob: MutableState<Job?>, a11y: AccessibilityManager?, vm: AppViewModel) {
        // Encodes once and uses the same text for both the local Downloads copy and the upload.
        val text = LibraryFile.encode(MelsanixApp.instance)
        // The result of the local write is ignored; the message below depends only on whether
        // upload returns true, and the upload starts only after this write finishes.
        LibraryFile.writeToDownloads(MelsanixApp.instance, text)
        flashSnack(snackbar, scope, snackJob, a11y, vm, if (LibraryFile.upload(text)) "已备份到云端" else "备份失败，稍后再试")
    }

    /**
     * These parameters shadow the class properties with the same names, but every call site passes
     * those same properties.
     */
    private fun CoroutineScope.launchExportLibrary(
        snackbarHostState: SnackbarHostState,
        snackJob: androidx.compose.runtime.MutableState<Job?>,
        accessibilityManager: AccessibilityManager?,
        viewModel: AppViewModel
    ) {
        // Passes the receiver scope, not the new coroutine's own scope, as the scope for the
        // snackbar report. Anything launched with it is therefore a child of the outer scope
        // rather than of this export coroutine.
        launch { exportLibrary(snackbarHostState, this@launchExportLibrary, snackJob, accessibilityManager, viewModel) }
    }

    private fun CoroutineScope.launchImportLibrary(
        snackbarHostState: SnackbarHostState,
        snackJob: androidx.compose.runtime.MutableState<Job?>,
        accessibilityManager: AccessibilityManager?,
        viewModel: AppViewModel
    ) {
        launch { importLibrary(snackbarHostState, this@launchImportLibrary, snackJob, accessibilityManager, viewModel) }
    }

    private fun CoroutineScope.launchBackupToCloud(
        snackbarHostState: SnackbarHostState,
        snackJob: androidx.compose.runtime.MutableState<Job?>,
        accessibilityManager: AccessibilityManager?,
        viewModel: AppViewModel
    ) {
        // Backup runs in its own coroutine, so a slow upload does not block the callback that
        // started it.
        launch { backupToCloud(snackbarHostState, this@launchBackupToCloud, snackJob, accessibilityManager, viewModel) }
    }
}
