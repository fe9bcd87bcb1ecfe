package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.screens.SearchScreen

/**
 * Search route body. Each callback is remembered in its own replace group, so it is rebuilt only
 * when the values it captures change.
 */
internal class SearchRouteContent(
    private val vm: AppViewModel,
    private val searchState: State<SearchUiState>,
    private val homeState: State<HomeUiState>,
    private val nav: NavHostController,
    private val liquid: Boolean,
    private val trackReplaceState: State<TrackReplaceUiState>,
) {
    @Suppress("ViewModelForwarding")
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val state = searchState.value
        // The title is passed only while a replacement is active; otherwise it is null and the
        // screen gets no replace context.
        val replacingTitle = if (trackReplaceState.value.active) trackReplaceState.value.oldTitle else null
        val onCancelReplace = if (trackReplaceState.value.active) {
            remember(vm) { { vm.cancelReplaceTrack() } }
        } else {
            null
        }
        val recent = homeState.value.recent
        // The pick callback captures all five values, so a change to any of them re-creates it.
        // Otherwise it could keep navigating with an old nav or liquid flag.
        val onPick: (Track) -> Unit = remember(trackReplaceState, vm, scope, nav, liquid) {
            { onSearchTrackPicked(vm, scope, trackReplaceState, nav, liquid, it) }
        }
        val onCollect: (Track) -> Unit = remember(vm) { { vm.openCollectSheet(it) } }
        // The lambda reads trackReplaceState.value when it is called rather than when it is
        // created. It therefore sees the current active flag even between rebuilds.
        val onOpenAiForSearch = remember(trackReplaceState, nav) {
            // Opening the AI chat is blocked while a track replacement is in progress
            {
                if (!trackReplaceState.value.active) nav.navigate("ai_chat") { launchSingleTop = true }
            }
        }
        SearchScreen(
            state,
            vm::onSearchQueryChange,
            vm::submitSearch,
            vm::toggleSearchPlatform,
            onPick,
            onCollect,
            onOpenAiForSearch,
            vm::submitPastedLink,
            replacingTitle,
            onCancelReplace,
            recent,
            onSuggestionClick = vm::applySearchSuggestion,
            onLoadMore = vm::loadMoreSearch,
        )
    }

    /**
     * While a replacement is active, a picked track replaces the old one instead of starting
     * playback.
     */
    @Suppress("ViewModelForwarding")
    private fun onSearchTrackPicked(
        vm: AppViewModel,
        scope: AnimatedContentScope,
        trackReplace: State<TrackReplaceUiState>,
        nav: NavHostController,
        liquid: Boolean,
        track: Track
    ) {
        if (trackReplace.value.active) {
            vm.applyReplaceTrack(track)
            // The replacement is applied before this pop. Any exception from the pop is swallowed,
            // so a failed pop still leaves the replacement in place.
            kotlin.runCatching { nav.popBackStack("queue", false) }
        } else {
            playSearchAndOpen(vm, liquid, nav, track)
        }
    }
}
