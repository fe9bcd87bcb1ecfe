/*
 * Renders the fullscreen video destination of a navigation host: on each composition it reads
 * playback, recommendation and player-settings state, derives like and dislike flags plus quality
 * and gesture values, and hands them with a set of callbacks to FullscreenVideoScreen. Each
 * callback sits in its own replace group and is cached in the composer's slots, so the screen
 * receives the same lambda instances across recompositions. Most callbacks forward to the view
 * model or navigation controller, and two only flip picker-visibility flags that the class shares
 * with its creator through MutableState.
 */
package com.melsanix.mobile.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.ui.screens.FullscreenVideoScreen

/**
 * Holds the navigation controller, view model, context and state holders that every composition of
 * the destination reads; the two picker flags are the only state it writes.
 */
internal class FullscreenContent(
    private val nav: NavHostController,
    private val vm: AppViewModel,
    private val context: Context,
    private val playbackDelegate: State<com.melsanix.mobile.domain.PlaybackState>,
    private val recommendDelegate: State<RecommendUiState>,
    private val playerSettingsDelegate: State<com.melsanix.mobile.data.PlayerSettings>,
    private val showQualityPickerDelegate: MutableState<Boolean>,
    private val showSleepPickerDelegate: MutableState<Boolean>,
) {
    // Each callback is remembered and only rebuilt when a captured instance changes.
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val composer = currentComposer
        val changed = 0
        // Trace events are emitted only while a trace is recording, and the end call at the bottom
        // is guarded the same way so starts and ends pair up.
        if (isTraceInProgress()) {
            traceEventStart(
                -2055042789, changed, -1,
                "com.melsanix.mobile.ui.MelsanixRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MelsanixRoot.kt:1249)"
            )
        }
        // Reading each State's value inside composition subscribes this call, so a change to
        // playback, recommendations or settings recomposes it.
        val state = playbackDelegate.value
        // False when nothing is playing or the item has no id; an id found in likedIds gives true.
        val isLiked: Boolean = playbackDelegate.value.current?.id?.let {
            recommendDelegate.value.likedIds.contains(it)
        } == true
        val isDisliked: Boolean = playbackDelegate.value.current?.id?.let {
            recommendDelegate.value.notInterestedIds.contains(it)
        } == true
        // Only the quality label string and the gesture mode are passed down, not the whole
        // settings object.
        val currentQuality: String = playerSettingsDelegate.value.quality.label
        val currentGesture: VideoGestureMode = playerSettingsDelegate.value.gestureMode
        // Each callback lives in its own replace group, so its remembered slot is found by
        // position within that group; every start here is closed before the next one opens.
        composer.startReplaceGroup(-631761020)
        val navChanged = composer.changedInstance(nav)
        var popBackStackValue = composer.rememberedValue()
        // Composer.Empty marks a slot with nothing stored yet, so the lambda is built on first
        // composition and again whenever nav is a different instance.
        if (navChanged || popBackStackValue === Composer.Empty) {
            // popBackStack returns a Boolean, which the wrapper discards to fit the () -> Unit
            // parameter.
            popBackStackValue = popBackStack@{ -> nav.popBackStack(); Unit }
            composer.updateRememberedValue(popBackStackValue)
        }
        // rememberedValue returns an untyped value, hence the unchecked cast suppressed on invoke.
        val popBackStack = popBackStackValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631759140)
        val togglePlayChanged = composer.changedInstance(vm)
        var togglePlayValue = composer.rememberedValue()
        if (togglePlayChanged || togglePlayValue === Composer.Empty) {
            // A bound reference captures vm, so a new view model instance needs a new reference,
            // which the changedInstance check above triggers.
            togglePlayValue = vm::togglePlay
            composer.updateRememberedValue(togglePlayValue)
        }
        val togglePlay = togglePlayValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631757578)
        val nextChanged = composer.changedInstance(vm)
        var nextValue = composer.rememberedValue()
        if (nextChanged || nextValue === Composer.Empty) {
            nextValue = vm::next
            composer.updateRememberedValue(nextValue)
        }
        val next = nextValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631756070)
        val previousChanged = composer.changedInstance(vm)
        var previousValue = composer.rememberedValue()
        if (previousChanged || previousValue === Composer.Empty) {
            previousValue = vm::previous
            composer.updateRememberedValue(previousValue)
        }
        val previous = previousValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631754570)
        val seekChanged = composer.changedInstance(vm)
        var seekValue = composer.rememberedValue()
        if (seekChanged || seekValue === Composer.Empty) {
            seekValue = vm::seek
            composer.updateRememberedValue(seekValue)
        }
        // seek takes a Long argument, so its cast differs from the no-argument callbacks.
        val seek = seekValue as (Long) -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631752989)
        val toggleLikeChanged = composer.changedInstance(vm)
        var toggleLikeValue = composer.rememberedValue()
        if (toggleLikeChanged || toggleLikeValue === Composer.Empty) {
            toggleLikeValue = vm::toggleLikeCurrent
            composer.updateRememberedValue(toggleLikeValue)
        }
        val toggleLikeCurrent = toggleLikeValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631750902)
        val toggleNotInterestedChanged = composer.changedInstance(vm)
        var toggleNotInterestedValue = composer.rememberedValue()
        if (toggleNotInterestedChanged || toggleNotInterestedValue === Composer.Empty) {
            toggleNotInterestedValue = toggleNotInterested@{ -> vm.toggleNotInterested(); Unit }
            composer.updateRememberedValue(toggleNotInterestedValue)
        }
        val toggleNotInterested = toggleNotInterestedValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631748765)
        val openCommentsChanged = composer.changedInstance(vm)
        var openCommentsValue = composer.rememberedValue()
        if (openCommentsChanged || openCommentsValue === Composer.Empty) {
            openCommentsValue = openComments@{ -> vm.openComments(); Unit }
            composer.updateRememberedValue(openCommentsValue)
        }
        val openComments = openCommentsValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631746944)
        // Both checks run every time because or does not short-circuit; skipping the second would
        // leave its stored comparison value out of step.
        val shareChanged = composer.changedInstance(vm) or composer.changedInstance(context)
        var shareCurrentValue = composer.rememberedValue()
        if (shareChanged || shareCurrentValue === Composer.Empty) {
            shareCurrentValue = shareCurrent@{ -> shareCurrent(vm, context); Unit }
            composer.updateRememberedValue(shareCurrentValue)
        }
        val shareCurrent = shareCurrentValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631745120)
        val openCollectSheetChanged = composer.changedInstance(vm)
        var openCollectSheetValue = composer.rememberedValue()
        if (openCollectSheetChanged || openCollectSheetValue === Composer.Empty) {
            // The collect sheet opens with the fixed arguments null and false, not values from the
            // current item.
            openCollectSheetValue = openCollectSheet@{ -> vm.openCollectSheet(null, false); Unit }
            composer.updateRememberedValue(openCollectSheetValue)
        }
        val openCollectSheet = openCollectSheetValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631742166)
        var openQualityPickerValue = composer.rememberedValue()
        // No changedInstance check here: the lambda is created once and keeps writing to the same
        // MutableState it captured on first composition.
        if (openQualityPickerValue === Composer.Empty) {
            openQualityPickerValue = openQualityPicker@{ -> showQualityPickerDelegate.value = true }
            composer.updateRememberedValue(openQualityPickerValue)
        }
        val openQualityPicker = openQualityPickerValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631739960)
        var openSleepPickerValue = composer.rememberedValue()
        if (openSleepPickerValue === Composer.Empty) {
            openSleepPickerValue = openSleepPicker@{ -> showSleepPickerDelegate.value = true }
            composer.updateRememberedValue(openSleepPickerValue)
        }
        val openSleepPicker = openSleepPickerValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631737981)
        val previousVideoChanged = composer.changedInstance(vm)
        var previousVideoValue = composer.rememberedValue()
        if (previousVideoChanged || previousVideoValue === Composer.Empty) {
            // Binds the same vm.previous method as the previous callback, under a separate group,
            // so both parameters trigger identical behaviour.
            previousVideoValue = vm::previous
            composer.updateRememberedValue(previousVideoValue)
        }
        val openPreviousRecommendVideo = previousVideoValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631736062)
        val setPlaybackSpeedChanged = composer.changedInstance(vm)
        var setPlaybackSpeedValue = composer.rememberedValue()
        if (setPlaybackSpeedChanged || setPlaybackSpeedValue === Composer.Empty) {
            setPlaybackSpeedValue = vm::setPlaybackSpeed
            composer.updateRememberedValue(setPlaybackSpeedValue)
        }
        val setPlaybackSpeed = setPlaybackSpeedValue as (Float) -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631734170)
        val playbackSpeedChanged = composer.changedInstance(vm)
        var playbackSpeedValue = composer.rememberedValue()
        if (playbackSpeedChanged || playbackSpeedValue === Composer.Empty) {
            // Passing the getter rather than a Float lets the screen read the speed at the moment
            // it calls it instead of a value fixed at composition.
            playbackSpeedValue = vm::currentPlaybackSpeed
            composer.updateRememberedValue(playbackSpeedValue)
        }
        val currentPlaybackSpeed = playbackSpeedValue as () -> Float
        composer.endReplaceGroup()
        composer.startReplaceGroup(-631732081)
        val playSeriesChanged = composer.changedInstance(vm)
        var playSeriesValue = composer.rememberedValue()
        if (playSeriesChanged || playSeriesValue === Composer.Empty) {
            // Continuous series playback is started with a null argument.
            playSeriesValue = playSeriesContinuous@{ -> vm.playSeriesContinuous(null); Unit }
            composer.updateRememberedValue(playSeriesValue)
        }
        val playSeriesContinuous = playSeriesValue as () -> Unit
        composer.endReplaceGroup()
        // Composed before the screen, with the view model's brightness value.
        VideoWindowBrightness(vm.videoBrightness)
        // Arguments are positional and many share the type () -> Unit, so reordering
        // FullscreenVideoScreen's parameters without updating this call would silently swap
        // actions.
        FullscreenVideoScreen(state, isLiked, isDisliked, currentQuality, currentGesture, popBackStack, togglePlay, next, previous, seek, toggleLikeCurrent, toggleNotInterested, openComments, shareCurrent, openCollectSheet, openQualityPicker, openSleepPicker, openPreviousRecommendVideo, setPlaybackSpeed, currentPlaybackSpeed, playSeriesContinuous)
        // Closes the trace section opened at the top of invoke.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
