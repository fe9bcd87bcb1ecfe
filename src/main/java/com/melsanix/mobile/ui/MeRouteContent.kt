/*
 * Renders the Me destination by connecting MeScreen's callbacks to the view model, the navigation
 * controller and snackbar messages. The class holds shared collaborators and is called as a
 * composable for each back-stack entry. On entering composition it asks the view model to refresh
 * stats, then passes the current MeUiState to the screen. Item keys from the screen become route
 * navigations or view-model actions. Messages go through flashSnack, which receives the same
 * snackbar state and job holder on every call.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.AccessibilityManager
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.ui.screens.MeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Collaborators come in through the constructor, so every flashSnack call here shares the single
 * snackJob slot passed in.
 */
internal class MeRouteContent(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val accessibility: AccessibilityManager?,
    private val nav: NavHostController,
    private val me: State<MeUiState>,
    private val snackbar: SnackbarHostState,
    private val snackJob: MutableState<Job?>,
) {
    /**
     * As an invoke operator the instance is called like a composable function; contentScope and
     * entry are not read in this body.
     */
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on Unit, the refresh runs once per entry into composition, not on each
        // recomposition.
        LaunchedEffect(Unit) { vm.refreshMeStats() }
        // Reading me.value here subscribes this composable, so MeScreen is recomposed when the
        // state changes.
        val state = me.value
        MeScreen(
            state = state,
            onOpenBiliLogin = { vm.requestLogin(MusicSourceType.BILIBILI) },
            onBiliLogout = {
                vm.requestLogout(MusicSourceType.BILIBILI)
                scope.launch {
                    // This runs in a coroutine launched on scope after requestLogout has already
                    // been called.
                    flashSnack(snackbar, scope, snackJob, accessibility, vm, "已退出")
                }
            },
            onFallbackSourceSelected = vm::setFallbackSource,
            onOpenSettings = { nav.navigate("settings") { launchSingleTop = true } },
            onItemClick = { key ->
                when (key) {
                    "playback" -> nav.navigate("playback_prefs") { launchSingleTop = true }
                    "cache" -> {
                        // The cache refresh is requested before navigate is called.
                        vm.refreshCacheManager()
                        nav.navigate("cache_manager") { launchSingleTop = true }
                    }
                    "update" -> nav.navigate("update") { launchSingleTop = true; restoreState = true }
                    "import" -> vm.openImportPlaylistSheet()
                    "changelog" -> nav.navigate("changelog") { launchSingleTop = true }
                    "hidden" -> nav.navigate("not_interested") { launchSingleTop = true }
                    else -> {
                        // Keys not matched above land here; only "local" shows a message, and any
                        // other key does nothing.
                        scope.launch {
                            // Local file scanning is not available yet; only announce it
                            if (key == "local") {
                                scope.launch {
                                    flashSnack(snackbar, scope, snackJob, accessibility, vm, "本地文件扫描 · 后续版本")
                                }
                            }
                        }
                    }
                }
            },
            onOpenAbout = { nav.navigate("about_easter_egg") { launchSingleTop = true } },
            onCopied = { msg -> scope.launch { flashSnack(snackbar, scope, snackJob, accessibility, vm, msg) } },
        )
    }
}
