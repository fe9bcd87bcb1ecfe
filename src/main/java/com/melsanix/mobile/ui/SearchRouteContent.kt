/*
 * Builds the search route by reading the search, home and replacement states and passing
 * SearchScreen callbacks bound to the view model and navigator. Each callback is remembered in its
 * own composer group and is rebuilt only when the inputs it captures change, so recompositions
 * reuse the same instances. While a track replacement is active, the screen gets the old title and
 * a cancel action. In that mode, picking a result replaces the track and returns to the queue, and
 * the AI chat shortcut does nothing. Otherwise, picking a result goes through playSearchAndOpen.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.screens.SearchScreen
import kotlin.reflect.KFunction

/**
 * Holds the states as State objects rather than values, so invoke sees their current contents on
 * every composition without this object being rebuilt.
 */
internal class SearchRouteContent(
    private val vm: AppViewModel,
    private val searchState: State<SearchUiState>,
    private val homeState: State<HomeUiState>,
    private val nav: NavHostController,
    private val liquid: Boolean,
    private val trackReplaceState: State<TrackReplaceUiState>,
) {
    @Suppress("UNCHECKED_CAST", "ViewModelForwarding")
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val composer = currentComposer
        val changed = 0
        // Trace start and end are each guarded by isTraceInProgress, so no tracing work runs when
        // no trace is being captured.
        if (isTraceInProgress()) {
            traceEventStart(
                262480734,
                changed,
                -1,
                "com.melsanix.mobile.ui.MelsanixRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MelsanixRoot.kt:581)"
            )
        }
        val state = searchState.value
        // Each start pairs with an endReplaceGroup. The slot keeps a bound reference to a view
        // model method and is replaced only when a different view model instance arrives or
        // nothing has been stored yet.
        composer.startReplaceGroup(-632899291)
        val queryChanged = composer.changedInstance(vm)
        var queryValue = composer.rememberedValue()
        if (queryChanged or (queryValue == Composer.Companion.Empty)) {
            val value = vm::onSearchQueryChange
            composer.updateRememberedValue(value)
            queryValue = value
        }
        // The reference is stored as KFunction and cast to its concrete function type at the
        // SearchScreen call, so its arity must match that parameter.
        val onQueryChange = queryValue as KFunction<*>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-632897378)
        val searchChanged = composer.changedInstance(vm)
        var searchValue = composer.rememberedValue()
        if (searchChanged or (searchValue == Composer.Companion.Empty)) {
            val value = vm::submitSearch
            composer.updateRememberedValue(value)
            searchValue = value
        }
        val onSearch = searchValue as KFunction<*>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-632895385)
        val platformChanged = composer.changedInstance(vm)
        var platformValue = composer.rememberedValue()
        if (platformChanged or (platformValue == Composer.Companion.Empty)) {
            val value = vm::toggleSearchPlatform
            composer.updateRememberedValue(value)
            platformValue = value
        }
        val onTogglePlatform = platformValue as KFunction<*>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-632893344)
        val pasteChanged = composer.changedInstance(vm)
        var pasteValue = composer.rememberedValue()
        if (pasteChanged or (pasteValue == Composer.Companion.Empty)) {
            val value = vm::submitPastedLink
            composer.updateRememberedValue(value)
            pasteValue = value
        }
        val onSubmitPaste = pasteValue as KFunction<*>
        composer.endReplaceGroup()
        // Null when no replacement is active; otherwise this is the title of the track being
        // replaced.
        val replacingTitle = if (trackReplaceState.value.active) trackReplaceState.value.oldTitle else null
        // The outer group keeps slot positions stable whether or not the inner remember group
        // runs, because the branch changes which slots are read.
        composer.startReplaceGroup(-632863300)
        // Outside a replacement the cancel callback is null rather than a no-op.
        val onCancelReplace = if (trackReplaceState.value.active) {
            composer.startReplaceGroup(-632861687)
            val cancelChanged = composer.changedInstance(vm)
            var cancelValue = composer.rememberedValue()
            if (cancelChanged or (cancelValue == Composer.Companion.Empty)) {
                val value = {
                    vm.cancelReplaceTrack()
                    Unit
                }
                composer.updateRememberedValue(value)
                cancelValue = value
            }
            val cancelReplaceTrack = cancelValue as Function0<Unit>
            composer.endReplaceGroup()
            cancelReplaceTrack
        } else {
            null
        }
        composer.endReplaceGroup()
        val recent = homeState.value.recent
        composer.startReplaceGroup(-632891085)
        // These keys cover everything the pick lambda captures; dropping one would let a stale
        // view model, scope, navigator or flag outlive recomposition. trackReplaceState is
        // compared as an object, and its value is read only when a pick happens.
        val pickChanged = (composer.changed(trackReplaceState)
                or composer.changedInstance(vm)
                or composer.changedInstance(scope)
                or composer.changedInstance(nav)
                or composer.changed(liquid))
        var pickValue = composer.rememberedValue()
        if (pickChanged or (pickValue == Composer.Companion.Empty)) {
            val pick: (Track) -> Unit = { onSearchTrackPicked(vm, scope, trackReplaceState, nav, liquid, it) }
            composer.updateRememberedValue(pick)
            pickValue = pick
        }
        val onPick = pickValue as Function1<Track, Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-632876631)
        val collectChanged = composer.changedInstance(vm)
        var collectValue = composer.rememberedValue()
        if (collectChanged or (collectValue == Composer.Companion.Empty)) {
            val value = { it: Track ->
                vm.openCollectSheet(it)
                Unit
            }
            composer.updateRememberedValue(value)
            collectValue = value
        }
        val onCollect = collectValue as Function1<Track, Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-632874217)
        // Only the state object and navigator are captured. The active flag is read at click time,
        // so a callback remembered before a replacement began still refuses to navigate, and
        // launchSingleTop avoids stacking a second chat destination on top of an existing one.
        val aiChanged = (composer.changed(trackReplaceState)
                or composer.changedInstance(nav))
        var aiValue = composer.rememberedValue()
        if (aiChanged or (aiValue == Composer.Companion.Empty)) {
            // Opening the AI chat is blocked while a track replacement is in progress
            val value = {
                if (!trackReplaceState.value.active) nav.navigate("ai_chat") { launchSingleTop = true }
                Unit
            }
            composer.updateRememberedValue(value)
            aiValue = value
        }
        val onOpenAiForSearch = aiValue as Function0<Unit>
        composer.endReplaceGroup()
        // The suggestion and load-more references are built in place each composition rather than
        // kept in a remember group.
        SearchScreen(
            state,
            onQueryChange as Function1<String, Unit>,
            onSearch as Function0<Unit>,
            onTogglePlatform as Function1<Boolean, Unit>,
            onPick,
            onCollect,
            onOpenAiForSearch,
            onSubmitPaste as Function0<Unit>,
            replacingTitle,
            onCancelReplace,
            recent,
            onSuggestionClick = vm::applySearchSuggestion,
            onLoadMore = vm::loadMoreSearch,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    @Suppress("ViewModelForwarding")
    private fun onSearchTrackPicked(
        vm: AppViewModel,
        scope: AnimatedContentScope,
        trackReplace: State<TrackReplaceUiState>,
        nav: NavHostController,
        liquid: Boolean,
        track: Track
    ) {
        // Evaluated when the result is picked, so it reflects the replacement state at that
        // moment.
        if (trackReplace.value.active) {
            vm.applyReplaceTrack(track)
            // Returns to the queue destination without removing it. Any exception from the pop is
            // discarded, leaving the already applied replacement in place.
            kotlin.runCatching { nav.popBackStack("queue", false) }
        } else {
            playSearchAndOpen(vm, liquid, nav, track)
        }
    }
}
