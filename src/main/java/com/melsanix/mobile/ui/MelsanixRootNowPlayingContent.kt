/*
 * Renders the now-playing route as one full-size Box that stacks the player screen, a gesture
 * guide overlay at zIndex 3 and a search overlay at zIndex 2. The caller owns all the state and
 * hands it in as State and MutableState holders. This class reads them, flips the mutable flags,
 * and forwards user actions to the view model or the NavHostController. Video mode counts as on
 * when either the saved player setting or the app-wide flag is set, and that same test appears in
 * three places below.
 */
package com.melsanix.mobile.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.ui.components.ShortVideoGuideOverlay
import com.melsanix.mobile.ui.components.TrackRow
import com.melsanix.mobile.ui.screens.NowPlayingScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Now-playing route content with the short-video gesture guide and the immersive search overlay.
internal class MelsanixRootNowPlayingContent(
    private val gestureGuideSeen: State<Boolean>,
    private val playback: State<PlaybackState>,
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val context: Context,
    private val sleepLabel: String,
    private val scope: CoroutineScope,
    private val playerSettings: State<PlayerSettings>,
    private val showShortGuide: MutableState<Boolean>,
    private val recommend: State<RecommendUiState>,
    private val playMode: State<PlayModeLabel>,
    private val immersiveSearchOpen: MutableState<Boolean>,
    private val showQualityPicker: MutableState<Boolean>,
    private val showSleepPicker: MutableState<Boolean>,
    private val search: State<SearchUiState>,
) {
    /**
     * Called like a function with the route's animation scope and back-stack entry, though the
     * body uses neither; it recomposes whenever any State it reads changes.
     */
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // True only when video mode is on and the current item is a video stream or playback
            // is loading. For example, setting off, app flag on, no current track and isLoading
            // true gives true.
            val videoPlayActive =
                (playerSettings.value.videoMode || MelsanixApp.instance.videoModeEnabled) &&
                    (playback.value.current?.isVideoStream() == true || playback.value.isLoading)
            // Any change to these three keys cancels the running effect and starts a new one;
            // gestureMode is a key even though it is not passed to the helper.
            LaunchedEffect(videoPlayActive, gestureGuideSeen.value, playerSettings.value.gestureMode) {
                updateShortGuide(videoPlayActive, gestureGuideSeen, showShortGuide)
            }
            // Starts empty and survives recomposition, but it is local to this composition, so it
            // resets when the route leaves composition.
            val ownerFace = remember { mutableStateOf("") }
            // Reruns when the track id or its ownerFace field changes; whatever the helper writes
            // into ownerFace flows to ownerFaceUrl below.
            LaunchedEffect(playback.value.current?.id, playback.value.current?.ownerFace) {
                refreshShortUpFace(vm, playback, ownerFace)
            }
            // Composed only in video mode, so the brightness handling leaves with the condition.
            if (playerSettings.value.videoMode || MelsanixApp.instance.videoModeEnabled) VideoWindowBrightness(vm.videoBrightness)
            // The liked and not-interested flags compare through == true, so a null current track
            // reads as false for both.
            NowPlayingScreen(
                    state = playback.value,
                    isLiked = playback.value.current?.id?.let { it in recommend.value.likedIds } == true,
                    isNotInterested = playback.value.current?.id?.let { it in recommend.value.notInterestedIds } == true,
                    onClose = {
                        immersiveSearchOpen.value = false
                        showShortGuide.value = false
                        nav.popBackStack()
                    },
                    onAddFav = vm::addCurrentToFav,
                    onLike = vm::toggleLikeCurrent,
                    onDislike = vm::dislikeCurrent,
                    onAutoplay = vm::toggleAutoplay,
                    onPrevious = vm::previous,
                    onNotInterested = { vm.toggleNotInterested() },
                    onOpenQueue = { nav.navigate("queue") { launchSingleTop = true } },
                    onAddCollect = { vm.openCollectSheet(null, openBiliTab = false) },
                    onAddBiliCollect = { vm.openBiliCollectSheet(null) },
                    onOpenComments = { vm.openComments() },
                    onToggleFavoriteArtist = vm::toggleFavoriteArtist,
                    onShare = { shareCurrent(vm, context) },
                    onOpenSearch = { immersiveSearchOpen.value = true },
                    onOpenQuality = { showQualityPicker.value = true },
                    onOpenSleep = { showSleepPicker.value = true },
                    qualityLabel = playerSettings.value.quality.label,
                    sleepLabel = sleepLabel,
                    playModeLabel = playMode.value,
                    onCyclePlayMode = vm::cyclePlayMode,
                    soundFxEnabled = playerSettings.value.soundFx,
                    onToggleSoundFx = vm::cycleSoundFx,
                    videoMode = playerSettings.value.videoMode || MelsanixApp.instance.videoModeEnabled,
                    gestureMode = playerSettings.value.gestureMode,
                    onOpenFullscreenVideo = { nav.navigate("fullscreen_video") { launchSingleTop = true } },
                    onSeekRelative = vm::seekRelative,
                    onNudgeVideoBrightness = vm::nudgeVideoBrightness,
                    onPlayCollection = {
                        vm.playSeriesContinuous(null)
                    },
                    onOpenUpSpace = {
                        playback.value.current?.let { t ->
                            if (nav.currentBackStackEntry?.destination?.route != "up_space") {
                                // The route check and launchSingleTop together keep a second
                                // up_space destination from being pushed while one is already
                                // showing.
                                nav.navigate("up_space") { launchSingleTop = true }
                            }
                            // Runs whether or not navigation happened, so an already-open up_space
                            // still receives the current track; nothing happens when there is no
                            // current track.
                            vm.openUpSpace(t)
                        }
                    },
                    ownerFaceUrl = ownerFace.value,
                )

            // The flag alone is not enough; if video stops being active, the overlay hides even
            // while showShortGuide stays true.
            if (showShortGuide.value && videoPlayActive) {
                // On finish the flag is cleared at once, and persisting the seen state is launched
                // in the caller's scope, so that work is not tied to this composable's lifetime.
                ShortVideoGuideOverlay(
                        onFinish = {
                            showShortGuide.value = false
                            scope.launch { markGestureGuideSeen(playerSettings) }
                        },
                        gestureMode = playerSettings.value.gestureMode,
                        modifier = Modifier.zIndex(3f),
                    )
            }

            // While open, this opaque surface covers the player but stays under the gesture guide.
            if (immersiveSearchOpen.value) {
                // Composed only while the overlay is open, so back closes the overlay instead of
                // popping the route; once closed, back falls through to normal navigation.
                BackHandler(enabled = true) { immersiveSearchOpen.value = false }
                // zIndex 2 sits above the player screen's default layer and below the guide's 3.
                Surface(modifier = Modifier.fillMaxSize().zIndex(2f), color = MaterialTheme.colorScheme.background) {
                    // The query field sits on top and the results list fills the remaining height.
                    Column(Modifier.fillMaxSize()) {
                        // Every keystroke goes through the view model, and the field shows
                        // search.value.query. The trailing button and the keyboard search action
                        // both submit and close the overlay.
                        OutlinedTextField(
                            value = search.value.query,
                            onValueChange = { vm.onSearchQueryChange(it) },
                            singleLine = true,
                            label = { Text("搜索舞曲") },
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = Muted) },
                            trailingIcon = {
                                IconButton(
                                    onClick = {
                                        vm.submitSearch()
                                        immersiveSearchOpen.value = false
                                    },
                                ) { Icon(Icons.Default.PlayArrow, contentDescription = "搜索", tint = Accent) }
                            },
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(
                                onSearch = {
                                    vm.submitSearch()
                                    immersiveSearchOpen.value = false
                                },
                            ),
                        )
                        // Results come from the same search state, so a submit that refreshes
                        // results updates this list.
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Track ids serve as item keys, so each id must be unique within the
                            // results. Tapping a row plays it with the whole result list passed
                            // along and closes the overlay; the collect action only enqueues and
                            // leaves the overlay open.
                            items(search.value.results, key = { it.id }) { t ->
                                TrackRow(
                                    track = t,
                                    onClick = {
                                        vm.playTrack(t, search.value.results, false)
                                        immersiveSearchOpen.value = false
                                    },
                                    onCollect = { vm.enqueue(t) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A composable getter reads the current theme at each call, so the color follows theme changes; it
 * can only be read inside composable code.
 */
private val Muted @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
/**
 * Same pattern as Muted, used for the search button tint.
 */
private val Accent @Composable get() = MaterialTheme.colorScheme.primary
