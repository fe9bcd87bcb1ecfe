package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.AccessibilityManager
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.data.PlayerSettings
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
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Runs as the destination's composable body. The incoming changed bits are only passed to the
     * trace event, and SettingsScreen receives zeros instead.
     */
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // Each traceEventStart must be matched by the traceEventEnd below. Keep both guards on the
        // same check and do not return early between them.
        if (isTraceInProgress()) {
            traceEventStart(
                2099254421,
                changed,
                -1,
                "com.melsanix.mobile.ui.MelsanixRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MelsanixRoot.kt:880)"
            )
        }
        // Reading themeSettings.value and playerSettings.value here ties this content to those
        // states, so a settings change recomposes the screen. Changed flags of 0 mark every
        // argument's state as unknown, so SettingsScreen compares them itself instead of skipping.
        // Video and gesture modes call the view model directly. The other handlers launch in
        // coroutineScope, so they return at once and their work continues after the click.
        SettingsScreen(
            themeSettings = (themeSettings.value),
            videoMode = (playerSettings.value.videoMode),
            gestureMode = (playerSettings.value.gestureMode),
            onBack = { navController.popBackStack() },
            onTheme = { theme ->
                coroutineScope.launch { SettingsRouteAction3(theme) }
            },
            onAppearance = { mode ->
                coroutineScope.launch { SettingsRouteAction4(mode) }
            },
            onColorTheme = { theme ->
                coroutineScope.launch { SettingsRouteAction5(theme) }
            },
            onLiquidMode = { mode ->
                coroutineScope.launch { SettingsRouteAction6(mode) }
            },
            onLiquidBlur = { blur ->
                coroutineScope.launch { SettingsRouteAction7(blur) }
            },
            onVideoMode = viewModel::setVideoMode,
            onGestureMode = viewModel::setGestureMode,
            onSetLocalFolder = { treeUri ->
                coroutineScope.launch { SettingsRouteAction8(treeUri) }
            },
            onClearLocalFolder = { coroutineScope.launch { SettingsRouteAction9() } },
            onVolumeBoost = { db -> coroutineScope.launch { SettingsRouteAction10(db) } },
            onVideoBrightness = { adj ->
                coroutineScope.launch { SettingsRouteAction11(adj) }
            },
            onVideoSpeed = { speed -> coroutineScope.launch { SettingsRouteAction12(speed) } },
            onMusicOnly = { on ->
                coroutineScope.launch { SettingsRouteAction13(on) }
            },
            onWallpaper = { mode ->
                coroutineScope.launch { SettingsRouteAction14(mode) }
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
            composer = composer,
            changed = 0,
            changed1 = 0,
            changed2 = 0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    /**
     * The action receives the outer scope (this@launchExportLibrary), not the launched coroutine,
     * so anything it starts there is not a child of this job. All three library actions share one
     * snackJob and snackbarHostState.
     */
    private fun CoroutineScope.launchExportLibrary(
        snackbarHostState: SnackbarHostState,
        snackJob: androidx.compose.runtime.MutableState<Job?>,
        accessibilityManager: AccessibilityManager?,
        viewModel: AppViewModel
    ) {
        launch { SettingsRouteAction15(snackbarHostState, this@launchExportLibrary, snackJob, accessibilityManager, viewModel) }
    }

    private fun CoroutineScope.launchImportLibrary(
        snackbarHostState: SnackbarHostState,
        snackJob: androidx.compose.runtime.MutableState<Job?>,
        accessibilityManager: AccessibilityManager?,
        viewModel: AppViewModel
    ) {
        launch { SettingsRouteAction16(snackbarHostState, this@launchImportLibrary, snackJob, accessibilityManager, viewModel) }
    }

    private fun CoroutineScope.launchBackupToCloud(
        snackbarHostState: SnackbarHostState,
        snackJob: androidx.compose.runtime.MutableState<Job?>,
        accessibilityManager: AccessibilityManager?,
        viewModel: AppViewModel
    ) {
        launch { SettingsRouteAction17(snackbarHostState, this@launchBackupToCloud, snackJob, accessibilityManager, viewModel) }
    }
}
