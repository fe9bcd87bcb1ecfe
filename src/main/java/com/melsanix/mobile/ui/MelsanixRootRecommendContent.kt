/*
 * Builds the composable body of the recommend destination: it reads the recommend UI state and the
 * playback state, turns view model calls, navigation routes and the two picker flags into
 * callbacks, and passes them all to RecommendScreen. The State fields are read inside the
 * composable, so the screen recomposes when they change. sleepLabel is a plain String fixed when
 * the class is constructed, unlike the State fields. This class only ever sets the two
 * MutableState picker flags to true.
 */
package com.melsanix.mobile.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.navigation.RootTab
import com.melsanix.mobile.ui.screens.RecommendScreen

// Content of the "recommend" destination in the root nav host.
internal class MelsanixRootRecommendContent(
    private val viewModel: AppViewModel,
    private val recommendState: State<RecommendUiState>,
    private val useLiquidGlass: Boolean,
    private val navController: NavHostController,
    private val playbackState: State<PlaybackState>,
    private val context: Context,
    private val sleepLabel: String?,
    private val playerSettings: State<PlayerSettings>,
    private val showQualityPicker: MutableState<Boolean>,
    private val showSleepPicker: MutableState<Boolean>,
) {
    /**
     * Because state and playback are delegated locals, a callback that reads them calls getValue
     * when it runs. onPlayTrack therefore sees the segment at tap time, not the value from the
     * last composition. The same holds for the playback.current checks in the now-playing and
     * up-space callbacks. onOpenNowPlaying navigates without that check, while the A and B
     * variants skip navigation when nothing is playing. Every navigate call here uses
     * launchSingleTop, so repeated taps do not stack a second copy of the destination on top of
     * itself.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val state by recommendState
        val playback by playbackState
        val onSelectRecommendSource = viewModel::setRecommendSegment
        val onOpenRecommendChannels = viewModel::openRecommendChannels
        val onCloseRecommendChannels = viewModel::closeRecommendChannels
        val onOpenBilibiliFavorites = { navController.navigate("bili_favs") { launchSingleTop = true } }
        val onBackToDiscover = viewModel::backToDiscover
        val onRefreshRecommend = viewModel::refreshRecommend
        val onLoadMoreRecommend = viewModel::loadMoreRecommend
        val onRetryRecommend = viewModel::retryRecommend
        val onEnsureRecommendLoaded = viewModel::ensureRecommendLoaded
        val onLikeTrack = viewModel::likeTrack
        val onToggleFavorite = viewModel::toggleLikeCurrent
        val onRefreshQuickQueue = viewModel::refreshForYouRecommend
        val onTogglePlay = viewModel::togglePlay
        val onPrevious = viewModel::previous
        val onNext = viewModel::next
        val onOpenSearch2 = { selectRootTab(viewModel, navController, RootTab.Search) }
        val qualityLabel = playerSettings.value.quality.label
        val videoMode = playerSettings.value.videoMode
        val updateSettings = viewModel::updateSettings
        val onToggleNotInterested = { viewModel.toggleNotInterested() }
        val onPlayTrack = { track: Track, queue: List<Track> ->
            // Tracks from the recent segment are played as the recent-history source.
            if (state.segment == RecommendSegment.Recent) {
                // The label and id are fixed literals here rather than taken from state. The
                // trailing true is passed only on this path.
                playAndOpen(viewModel, useLiquidGlass, navController, track, queue, "最近播放", "recent", true)
            } else {
                // For any other segment, the label and id come from the state read at tap time.
                // The trailing parameter is left at its default.
                playAndOpen(
                    viewModel,
                    useLiquidGlass,
                    navController,
                    track,
                    queue,
                    state.sourceLabel,
                    state.sourceId,
                )
            }
        }
        val onOpenQueue = { navController.navigate("queue") { launchSingleTop = true } }
        val onOpenPicker = { viewModel.openCollectSheet(null, false) }
        val onPickCollection = { track: Track -> viewModel.openCollectSheet(track, false) }
        val onOpenBiliCollectSheet = { viewModel.openBiliCollectSheet(null) }
        val onOpenQueueB = { navController.navigate("queue") { launchSingleTop = true } }
        val onOpenNowPlayingA = { if (playback.current != null) navController.navigate("now_playing") { launchSingleTop = true } }
        val onShare = { shareCurrent(viewModel, context) }
        val onOpenComments = { viewModel.openComments() }
        val onLoginBilibili = { viewModel.requestLogin(MusicSourceType.BILIBILI) }
        val onShowQualityPicker = { showQualityPicker.value = true }
        val onShowSleepPicker = { showSleepPicker.value = true }
        val onOpenNowPlayingB = { if (playback.current != null) navController.navigate("now_playing") { launchSingleTop = true } }
        val onOpenUpSpace = {
            val current = playback.current
            if (current != null) {
                // The route check skips the navigate call entirely when up_space is already the
                // current destination. Either way, the flow goes on to the view model call below.
                if (navController.currentBackStackEntry?.destination?.route != "up_space") {
                    // If the back stack entry or its destination is null, the comparison is not
                    // equal, so navigation happens.
                    navController.navigate("up_space") { launchSingleTop = true }
                }
                // This runs whether or not navigation just happened, so an already-open up-space
                // screen is still handed the current track. The whole block does nothing when no
                // track is playing.
                viewModel.openUpSpace(current)
            }
        }
        val onOpenNowPlaying = { navController.navigate("now_playing") { launchSingleTop = true } }
        RecommendScreen(
            state,
            playback,
            onSelectRecommendSource,
            onRefreshRecommend,
            onLoadMoreRecommend,
            onRetryRecommend,
            onEnsureRecommendLoaded,
            onToggleNotInterested,
            onPlayTrack,
            onOpenQueue,
            onLikeTrack,
            onOpenPicker,
            onPickCollection,
            onOpenBiliCollectSheet,
            onOpenQueueB,
            onToggleFavorite,
            onRefreshQuickQueue,
            onOpenNowPlayingA,
            onShare,
            onOpenComments,
            onTogglePlay,
            onPrevious,
            onNext,
            onOpenSearch2,
            onOpenRecommendChannels,
            onCloseRecommendChannels,
            onOpenBilibiliFavorites,
            onBackToDiscover,
            onLoginBilibili,
            onShowQualityPicker,
            onShowSleepPicker,
            qualityLabel,
            sleepLabel,
            videoMode,
            updateSettings,
            onOpenNowPlayingB,
            onOpenUpSpace,
            onOpenNowPlaying,
            onOpenPlaySources = OpenPlaySourceSheetRef(viewModel),
        )
    }
}
