/*
 * Builds the AI chat screen for its navigation entry. It gets a chat view model from a factory,
 * collects its UI state as Compose state and passes that state plus a fixed set of callbacks to
 * AiChatScreen. Chat actions are small objects built around the chat view model, navigation goes
 * through the nav controller and playback goes through the app view model.
 */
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
        // The view model is scoped to the current store owner, so coming back to this entry reuses
        // the same instance and its chat state.
        val chatVm: AiChatViewModel = viewModel(factory = AiChatViewModel.factory())
        // Collection pauses while the lifecycle is below started, and each new value recomposes
        // the screen.
        val chatState by chatVm.ui.collectAsStateWithLifecycle()
        // Back pops one entry, returning to whatever opened the chat.
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        // launchSingleTop stops repeated taps from stacking duplicate config entries when that
        // screen is already on top.
        val onOpenConfig: () -> Unit = remember(nav) {
            { nav.navigate("ai_config") { launchSingleTop = true } }
        }
        // Keying on chatVm keeps each handler object the same across recompositions, and a new
        // view model yields new handlers bound to it.
        val onSendMessage = remember(chatVm) { Send(chatVm) }
        val onDismiss = remember(chatVm) { DismissGuide(chatVm) }
        val onLoadSession = remember(chatVm) { OpenSession(chatVm) }
        val onInputChange = remember(chatVm) { OnInputChange(chatVm) }
        val onSendImage = remember(chatVm) { SendImage(chatVm) }
        val onSendVideo = remember(chatVm) { SendVideo(chatVm) }
        val onNewChat = remember(chatVm) { NewChat(chatVm) }
        val onOpenHistory = remember(chatVm) { OpenHistory(chatVm) }
        val onCloseHistory = remember(chatVm) { CloseHistory(chatVm) }
        val onDeleteSession = remember(chatVm) { DeleteSession(chatVm) }
        val onToggleRecording = remember(chatVm) { ToggleRecording(chatVm) }
        val onCancelRecording = remember(chatVm) { CancelRecording(chatVm) }
        val onTogglePlaybackRecording = remember(chatVm) { TogglePlaybackRecording(chatVm) }
        val onExpandModelProcess = remember(chatVm) { ExpandModelProcess(chatVm) }
        val onCollapseModelProcess = remember(chatVm) { CollapseModelProcess(chatVm) }
        val onSetActiveProfile = remember(chatVm) { SetActiveProfile(chatVm) }
        // A found track plays on its own; the chat's other results stay out of the queue.
        val onPlayTrack: (Track) -> Unit = remember(vm) {
            { track -> vm.playTrack(track, listOf(track), false) }
        }
        // Collecting goes through the app-level view model rather than the chat view model.
        val onOpenCollect: (Track) -> Unit = remember(vm) {
            { track -> vm.openCollectSheet(track) }
        }
        // The screen's load-song action is backed by the chat view model's humming-candidate
        // search, not by playing a track directly.
        val onLoadSong = remember(chatVm) { SearchHummingCandidate(chatVm) }
        // Arguments are positional, so their order must match AiChatScreen's parameters, and
        // swapping two same-typed handlers such as two () -> Unit callbacks would still compile.
        AiChatScreen(
            chatState,
            onBack,
            onOpenConfig,
            onInputChange,
            onSendMessage,
            onSendImage,
            onSendVideo,
            onNewChat,
            onOpenHistory,
            onCloseHistory,
            onLoadSession,
            onDeleteSession,
            onToggleRecording,
            onCancelRecording,
            onTogglePlaybackRecording,
            onExpandModelProcess,
            onCollapseModelProcess,
            onDismiss,
            onSetActiveProfile,
            onLoadSong,
            onPlayTrack,
            onOpenCollect
        )
    }
}
