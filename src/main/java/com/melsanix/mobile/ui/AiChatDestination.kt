package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.ai.AiChatViewModel
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.screens.AiChatScreen

/**
 * The "ai_chat" destination. Obtains the [AiChatViewModel] and wires it, together with the
 * current playback, into [AiChatScreen].
 */
@Suppress("UNUSED_PARAMETER")
internal class AiChatDestination(
    private val nav: NavHostController,
    private val vm: AppViewModel,
    private val liquid: Boolean,
    private val playbackDelegate: State<PlaybackState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // viewModel() is scoped to the current ViewModelStoreOwner, so recompositions get the same
        // chat instance and its state rather than a fresh one.
        val chatVm: AiChatViewModel = viewModel(factory = AiChatViewModel.factory())
        // Collection pauses while the lifecycle is below STARTED, so chat updates are not drawn in
        // the background.
        val chatState by chatVm.ui.collectAsStateWithLifecycle()
        // Keyed on nav so the lambda keeps its identity across recompositions and AiChatScreen can
        // skip unchanged callbacks.
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        // launchSingleTop stops a repeated tap from pushing a second ai_config on top of the
        // first.
        val onOpenConfig: () -> Unit = remember(nav) {
            { nav.navigate("ai_config") { launchSingleTop = true } }
        }
        // Each chat callback is rebuilt only when chatVm changes.
        val onSendMessage = remember(chatVm) { AiChatRef3(chatVm) }
        val onDismiss = remember(chatVm) { AiChatRef4(chatVm) }
        val onLoadSession = remember(chatVm) { AiChatRef5(chatVm) }
        val onPlayWallpaper = remember(chatVm) { AiChatRef6(chatVm) }
        val onStopWallpaper = remember(chatVm) { AiChatRef7(chatVm) }
        val onResetWallpaper = remember(chatVm) { AiChatRef8(chatVm) }
        val onTimeSync = remember(chatVm) { AiChatRef9(chatVm) }
        val onSchedule = remember(chatVm) { AiChatRef10(chatVm) }
        val onDemoBtRgb = remember(chatVm) { AiChatRef11(chatVm) }
        val onReconnectBt = remember(chatVm) { AiChatRef12(chatVm) }
        val onDemoWifiRgb = remember(chatVm) { AiChatRef13(chatVm) }
        val onSetBrightness = remember(chatVm) { AiChatRef14(chatVm) }
        val onSetVolume = remember(chatVm) { AiChatRef15(chatVm) }
        // Snapshot read of the hoisted playback delegate on every recomposition.
        val playerState = playbackDelegate.value.current
        // Reading the State here makes this whole destination recompose on every playback and
        // position change.
        val playerPosition = playbackDelegate.value.positionMs
        val onPause = remember(chatVm) { AiChatRef16(chatVm) }
        val onPlay = remember(chatVm) { AiChatRef17(chatVm) }
        val onStop = remember(chatVm) { AiChatRef18(chatVm) }
        // liquid is a key because the callback captures it, so a changed flag gives a new
        // callback.
        val onRequestWallpaper = remember(vm, liquid, nav) { AiChatRef19(vm, liquid, nav) }
        val onOpenCollect: (Track) -> Unit = remember(vm) {
            { track -> vm.openCollectSheet(track) }
        }
        val onLoadSong = remember(chatVm) { AiChatRef21(chatVm) }
        AiChatScreen(
            chatState,
            onBack,
            onOpenConfig,
            onSendMessage,
            onDismiss,
            onLoadSession,
            onPlayWallpaper,
            onStopWallpaper,
            onResetWallpaper,
            onTimeSync,
            onSchedule,
            onDemoBtRgb,
            onReconnectBt,
            onDemoWifiRgb,
            onSetBrightness,
            onSetVolume,
            playerState,
            playerPosition,
            onPause,
            onPlay,
            onStop,
            onRequestWallpaper,
            onOpenCollect,
            onLoadSong
        )
    }
}
