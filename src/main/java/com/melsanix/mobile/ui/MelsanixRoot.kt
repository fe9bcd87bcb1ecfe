/*
 * Builds the app's root screen by collecting the AppViewModel state flows, hosting the navigation
 * graph inside a Scaffold, and drawing sheets, floating buttons and snackbars over it according to
 * that state. The current route decides which chrome is shown: the Recommend route hides the
 * Scaffold chrome, the playlist route hides the tab bar, and only root-tab routes get tab chrome.
 * The navigation helpers keep the back stack in a fixed shape, with Home as the start destination,
 * root tabs popping up to it with saved state, and the Recommend player reached only after
 * playlist and UP-page entries are popped. Toast flows become snackbars through flashSnack, which
 * cancels the previous snackbar job so only one shows, and the view model clears each toast after
 * it is handed on.
 */
package com.melsanix.mobile.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Album
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.AccessibilityManager
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.components.BgmFabAndPanel
import com.melsanix.mobile.ui.components.BiliRecognizeFab
import com.melsanix.mobile.ui.components.BiliRecognizeResultSheet
import com.melsanix.mobile.ui.components.CollectSheet
import com.melsanix.mobile.ui.components.CommentsSheet
import com.melsanix.mobile.ui.components.ImportPlaylistSheet
import com.melsanix.mobile.ui.components.PlaySourceSheet
import com.melsanix.mobile.ui.components.QualityPickerSheet
import com.melsanix.mobile.ui.components.SleepTimerSheet
import com.melsanix.mobile.ui.liquid.localHazeState
import com.melsanix.mobile.ui.liquid.LocalLiquidChromeBottom
import com.melsanix.mobile.ui.liquid.LiquidTabBar
import com.melsanix.mobile.ui.navigation.RootTab
import com.melsanix.mobile.ui.theme.LiquidChromeMetrics
import com.melsanix.mobile.ui.theme.iosClickable
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tabs drawn left of the center gap in LineSketchBottomBar, in list order.
 */
private val leftTabs = listOf(
    TabItem(RootTab.Home, Icons.Outlined.Home),
    TabItem(RootTab.Search, Icons.Outlined.Search),
)

/**
 * Tabs drawn right of the center gap, in list order.
 */
private val rightTabs = listOf(
    TabItem(RootTab.Library, Icons.Outlined.LibraryMusic),
    TabItem(RootTab.Me, Icons.Outlined.Person),
)

/**
 * Recommend sits alone in the middle and is drawn larger, on top of the 72 dp gap between the two
 * side rows.
 */
private val centerTab = TabItem(RootTab.Recommend, Icons.Outlined.Album)

/**
 * Pairs a root tab with its icon; the label and route come from RootTab itself.
 */
private data class TabItem(val tab: RootTab, val icon: ImageVector)

/**
 * The default model comes from AppViewModel.factory through viewModel(), so it is scoped to the
 * hosting owner rather than to this composition.
 */
@Composable
fun MelsanixRoot(
    modifier: Modifier = Modifier,
    model: AppViewModel = viewModel(factory = AppViewModel.factory()),
) {
    val navController = rememberNavController()
    val backEntry by navController.currentBackStackEntryAsState()
    val route = backEntry?.destination?.route
    // True only on the Recommend route; it gates onEnterRecommend, the snackbar lift, and whether
    // the play helpers navigate to the player.
    val hideScaffoldChrome = route == RootTab.Recommend.route
    // The playlist route hides the tab bar; when something is playing, showPlaylistMini is set
    // instead.
    val hideTabBar = route == "playlist"
    // The back stack entry is null before the graph is set, so no tab chrome is shown on that
    // first frame; full-screen video is also excluded.
    val showTabChrome = route != null && route in RootTab.routes && route != "fullscreen_video"

    // Most flows are kept as State objects as well as delegated values so they can be passed into
    // route content builders, which read .value themselves.
    val homeState = model.home.collectAsStateWithLifecycle()
    val home by homeState
    val searchState = model.search.collectAsStateWithLifecycle()
    val search by searchState
    val libraryState = model.library.collectAsStateWithLifecycle()
    val library by libraryState
    val recommendState = model.recommend.collectAsStateWithLifecycle()
    val recommend by recommendState
    val meState = model.me.collectAsStateWithLifecycle()
    val me by meState
    val playbackState = model.playback.collectAsStateWithLifecycle()
    val playback by playbackState
    val showPlaylistMini = hideTabBar && playback.current != null
    val playlistDetailState = model.playlistDetail.collectAsStateWithLifecycle()
    val playlistDetail by playlistDetailState
    val queueTracksState = model.queueTracks.collectAsStateWithLifecycle()
    val queueTracks by queueTracksState
    val queueSearchState = model.queueSearch.collectAsStateWithLifecycle()
    val queueSearch by queueSearchState
    val playModeState = model.playMode.collectAsStateWithLifecycle()
    val playMode by playModeState
    val collect by model.collect.collectAsStateWithLifecycle()
    val llm by MelsanixApp.instance.llmConfigStore.state.collectAsStateWithLifecycle()
    val playSource by model.playSource.collectAsStateWithLifecycle()
    val comments by model.comments.collectAsStateWithLifecycle()
    val upSpaceState = model.upSpace.collectAsStateWithLifecycle()
    val upSpace by upSpaceState
    val importPlaylist by model.importPlaylist.collectAsStateWithLifecycle()
    val trackReplaceState = model.trackReplace.collectAsStateWithLifecycle()
    val trackReplace by trackReplaceState
    val biliRecognize by model.biliRecognize.collectAsStateWithLifecycle()
    val bgm by model.bgm.collectAsStateWithLifecycle()
    val toast by model.toast.collectAsStateWithLifecycle()
    val actionToast by model.actionToast.collectAsStateWithLifecycle()
    val notInterestedState = model.notInterestedTracks.collectAsStateWithLifecycle()
    val notInterestedTracks by notInterestedState
    val longPlayHintState = model.longPlayHint.collectAsStateWithLifecycle()
    val longPlayHint by longPlayHintState
    val playerSettingsState = model.playerSettings.collectAsStateWithLifecycle()
    val playerSettings by playerSettingsState
    val sleepRemainingMs by model.sleepRemainingMs.collectAsStateWithLifecycle()
    val sleepSelectedMinutes by model.sleepSelectedMinutes.collectAsStateWithLifecycle()
    val sleepCustomMinutes by model.sleepCustomMinutes.collectAsStateWithLifecycle()
    val cacheManagerState = model.cacheManager.collectAsStateWithLifecycle()
    val cacheManager by cacheManagerState

    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarScope = rememberCoroutineScope()
    val accessibilityManager = LocalAccessibilityManager.current
    // Holds the coroutine of the snackbar currently shown, so flashSnack can cancel it when a
    // newer message arrives.
    val snackbarJob = remember { mutableStateOf<Job?>(null) }
    val context = LocalContext.current

    // Until the preferences flow emits, a default ThemeSettings is used, so the first frame is
    // drawn with default theme values.
    val themeSettingsState = MelsanixApp.instance.themePrefs.flow.collectAsState(initial = ThemeSettings())
    val themeSettings by themeSettingsState
    val canvasTheme = themeSettings.visualTheme == VisualTheme.Canvas
    // Re-runs whenever the theme or wallpaper mode changes, but only the Canvas theme asks for the
    // daily wallpaper.
    LaunchedEffect(canvasTheme, themeSettings.wallpaperMode) {
        if (canvasTheme) {
            MelsanixApp.instance.themePrefs.ensureDailyWallpaper(false)
        }
    }

    // The sheet flags are MutableState objects so route content can open a sheet while the sheet
    // itself is drawn at root level below.
    val showShortGuideState = remember { mutableStateOf(false) }
    var showShortGuide by showShortGuideState
    val showQualityPickerState = remember { mutableStateOf(false) }
    var showQualityPicker by showQualityPickerState
    val showSleepPickerState = remember { mutableStateOf(false) }
    var showSleepPicker by showSleepPickerState
    val immersiveSearchOpenState = remember { mutableStateOf(false) }
    var immersiveSearchOpen by immersiveSearchOpenState
    // These live at root level so the BiliRecognize button keeps its collapsed state and drag
    // offset when switching between now_playing and Recommend.
    var biliFabExpanded by remember { mutableStateOf(true) }
    var biliFabOffsetY by remember { mutableFloatStateOf(0f) }
    // The flow is chosen by the current gesture mode and reads false until the stored value
    // arrives.
    val gestureGuideSeenState = MelsanixApp.instance.playerPrefs.guideSeenForModeFlow(playerSettings.gestureMode)
        .collectAsState(initial = false)
    val gestureGuideSeen by gestureGuideSeenState

    // Local wrappers bind the model and navController to the top-level helpers of the same name
    // further down.
    fun openPlaylistScreen(detail: Playlist) {
        openPlaylistScreen(model, navController, detail)
    }
    fun leavePlaylistScreen() {
        leavePlaylistScreen(navController, model)
    }
    fun playAndOpen(
        track: Track,
        queue: List<Track>,
        sourceLabel: String? = null,
        sourceId: String? = null,
        localOnly: Boolean = false,
    ) {
        playAndOpen(model, hideScaffoldChrome, navController, track, queue, sourceLabel, sourceId, localOnly)
    }
    fun playSearchAndOpen(track: Track) {
        playSearchAndOpen(model, hideScaffoldChrome, navController, track)
    }
    fun selectRootTab(tab: RootTab) {
        selectRootTab(model, navController, tab)
    }

    // Formats the remaining sleep time as m:ss; for example, 125_000 ms gives mins 2 and secs 5,
    // so the label is "2:05". Minutes are not wrapped, so 3_700_000 ms gives "61:40". Zero or
    // negative time gives null, meaning no timer.
    val sleepLabel = if (sleepRemainingMs > 0L) {
        val mins = (sleepRemainingMs / 60_000).toInt()
        val secs = (sleepRemainingMs / 1000 % 60).toInt()
        "$mins:${secs.toString().padStart(2, '0')}"
    } else {
        null
    }

    // Runs each time the route switches to Recommend, including the first composition if the app
    // starts there.
    LaunchedEffect(hideScaffoldChrome) {
        if (hideScaffoldChrome) model.onEnterRecommend()
    }

    // The message is shown and then cleared, so the key goes back to null and the same text can
    // trigger a snackbar again later.
    LaunchedEffect(collect.toast) {
        val msg = collect.toast
        if (msg != null) {
            flashSnack(snackbarHostState, snackbarScope, snackbarJob, accessibilityManager, model, msg)
            model.clearCollectToast()
        }
    }
    LaunchedEffect(toast) {
        val msg = toast
        if (msg != null) {
            flashSnack(snackbarHostState, snackbarScope, snackbarJob, accessibilityManager, model, msg)
            model.clearToast()
        }
    }
    // The whole action toast is passed so flashSnack can pick its hold time, action label and undo
    // handling.
    LaunchedEffect(actionToast) {
        val t = actionToast
        if (t != null) {
            flashSnack(snackbarHostState, snackbarScope, snackbarJob, accessibilityManager, model, t.message, t)
            model.clearActionToast()
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            MelsanixRootBottomBar(
                canvasTheme,
                showTabChrome,
                showPlaylistMini,
                hideScaffoldChrome,
                model,
                navController,
                route,
                playbackState,
            )()
        },
        snackbarHost = {
            // Lift the snackbar above the floating liquid chrome when it is shown
            val snackBottom = if (canvasTheme) {
                // Uses the same condition as liquidMini below, so the snackbar clears the mini
                // player exactly when that is drawn.
                LiquidChromeMetrics.contentBottom(
                    playback.current != null && !hideScaffoldChrome &&
                        route != "now_playing" && route != "fullscreen_video",
                ) - LiquidChromeMetrics.contentExtra
            } else {
                0.dp
            }
            SnackbarHost(
                snackbarHostState,
                Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = snackBottom),
                snackbar = { data -> Snackbar(data) },
            )
        },
        containerColor = if (canvasTheme) Color.Transparent else MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        val hazeState = rememberHazeState()
        // The liquid mini player shows in Canvas whenever something is playing, except on
        // Recommend, now_playing and full-screen video.
        val liquidMini = canvasTheme && playback.current != null && !hideScaffoldChrome &&
            route != "now_playing" && route != "fullscreen_video"
        // Kept as state and updated by an effect, so a change in liquidMini reaches
        // LocalLiquidChromeBottom readers on a later recomposition rather than in the same pass.
        var chromeBottom by remember { mutableStateOf(LiquidChromeMetrics.contentBottom(liquidMini)) }
        LaunchedEffect(liquidMini) {
            chromeBottom = LiquidChromeMetrics.contentBottom(liquidMini)
        }

        // The haze state is provided only in the Canvas theme; other themes get null.
        CompositionLocalProvider(
            localHazeState provides if (canvasTheme) hazeState else null,
            LocalLiquidChromeBottom provides chromeBottom,
        ) {
            // Home is the start destination, which selectRootTab and openRecommendPlayer use as
            // their popUpTo target.
            NavHost(
                navController,
                startDestination = RootTab.Home.route,
                modifier = Modifier.padding(padding),
            ) {
                composable(RootTab.Home.route) {
                    // Unit as the key means the refresh runs each time the Home destination enters
                    // composition, such as on every return to Home.
                    LaunchedEffect(Unit) { model.refreshHome() }
                    HomeDestinationContent(model, canvasTheme, navController, playbackState, homeState)(this, it)
                }
                composable(RootTab.Search.route) {
                    SearchRouteContent(model, searchState, homeState, navController, canvasTheme, trackReplaceState)(this, it)
                }
                // Recommend takes its content lambda straight from a builder object instead of
                // wrapping it in a trailing block.
                composable(
                    RootTab.Recommend.route,
                    content = MelsanixRootRecommendContent(
                        model, recommendState, canvasTheme, navController, playbackState, context, sleepLabel,
                        playerSettingsState, showQualityPickerState, showSleepPickerState,
                    ).content,
                )
                // Library registers its destination through a NavGraphBuilder extension instead of
                // a composable block here.
                libraryRouteContent(RootTab.Library.route, model, navController, canvasTheme, libraryState)
                composable(RootTab.Me.route) {
                    MeRouteContent(model, snackbarScope, accessibilityManager, navController, meState, snackbarHostState, snackbarJob)(this, it)
                }
                composable("now_playing") {
                    // The now-playing screen receives an empty string rather than null when no
                    // sleep timer is running.
                    MelsanixRootNowPlayingContent(
                        gestureGuideSeenState, playbackState, model, navController, context, sleepLabel.orEmpty(),
                        snackbarScope, playerSettingsState, showShortGuideState, recommendState, playModeState,
                        immersiveSearchOpenState, showQualityPickerState, showSleepPickerState, searchState,
                    )(this, it)
                }
                composable("fullscreen_video") {
                    FullscreenContent(
                        navController, model, context, playbackState, recommendState, playerSettingsState,
                        showQualityPickerState, showSleepPickerState,
                    )(this, it)
                }
                composable("queue") {
                    // The builder's Content is a member composable, so it is called with the
                    // builder as receiver.
                    with(QueueRouteContent(model, navController, canvasTheme, recommendState, queueTracksState, playbackState, playModeState, queueSearchState)) { Content(it) }
                }
                composable("playlist") {
                    PlaylistDetailComposable(this, it, model, navController, playlistDetailState)
                }
                composable("bili_favs") {
                    BiliFavRouteContent(navController, model, homeState)(this, it)
                }
                composable("up_space") {
                    UpSpaceRouteContent(model, navController, canvasTheme, upSpaceState)(this, it)
                }
                composable("cache_manager") {
                    CacheManagerRoute(model, navController, canvasTheme, cacheManagerState)(this, it)
                }
                composable("settings") {
                    SettingsDestination(
                        model, navController, snackbarScope, accessibilityManager, themeSettingsState,
                        playerSettingsState, snackbarHostState, snackbarJob,
                    )(this, it)
                }
                composable("playback_prefs") {
                    PlaybackPrefsRoute(navController, model, playerSettingsState, meState)(this, it)
                }
                composable("update") {
                    UpdateDestination(navController)(this, it)
                }
                composable("changelog") {
                    ChangelogComposable(navController)(this, it)
                }
                composable("not_interested") {
                    NotInterestedRoute(navController, model, canvasTheme, notInterestedState)(this, it)
                }
                composable("about_easter_egg") {
                    AboutDestinationContent(navController, meState)(this, it)
                }
                composable("ai_chat") {
                    AiChatDestination(navController, model, canvasTheme, playbackState)(this, it)
                }
                composable("ai_config") {
                    AiConfigDestination(navController, model)(this, it)
                }
            }
            // The Canvas theme's floating tab bar, in place of the line-sketch bar hidden there.
            if (canvasTheme && showTabChrome) {
                // Fills the screen above the navigation bar and pins the floating tab bar to its
                // bottom center.
                Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars), contentAlignment = Alignment.BottomCenter) {
                    LiquidTabBar(route, { tab -> selectRootTab(tab) })
                }
            }
        }

        // The long-play hint is drawn after the NavHost, inside the Scaffold padding, on a surface
        // background across the top of the content.
        if (longPlayHint != null) {
            Box(Modifier.padding(padding).fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
                LongPlayHintRow(model, longPlayHintState)()
            }
        }

        val current = playback.current
        // The BiliRecognize button needs a current track with a non-blank bvid and is shown only
        // on now_playing or Recommend.
        if (current != null && current.bvid.isNotBlank() && (route == "now_playing" || route == RootTab.Recommend.route)) {
            Box(Modifier.fillMaxSize().padding(padding)) {
                BiliRecognizeFab(
                    biliFabExpanded,
                    biliRecognize,
                    model::recognizeBiliBgmOnCurrent,
                    !biliRecognize.loading,
                    { biliFabExpanded = it },
                    biliFabOffsetY,
                    { biliFabOffsetY += it },
                    { biliFabExpanded = false },
                    Modifier.align(Alignment.CenterEnd),
                )
            }
        }

        // The BGM button shows on the same two routes whenever any track is current, whether or
        // not it has a bvid.
        if (current != null && (route == "now_playing" || route == RootTab.Recommend.route)) {
            Box(Modifier.fillMaxSize().padding(padding).padding(16.dp), contentAlignment = Alignment.BottomEnd) {
                // Plays a recognized track with the whole recognition list as its queue; the
                // source id is built from the track id, so id 42 gives "bgm-42".
                val playBgm = { t: Track -> model.playTrack(t, bgm.tracks, false, false, "BGM 识别", "bgm-${t.id}") }
                BgmFabAndPanel(
                    bgm, bgm.tracks, bgm.title, model::startBgmIdentify, playBgm, model::queuePlayNext, { model.openCollectSheet(it) },
                    model::closeBgmPanel, playBgm, model::startBgmIdentify, model::closeBgmPanel, model::closeBgmPanel,
                )
            }
        }

        // Sheets are drawn after the NavHost, so they are layered above every route.
        if (biliRecognize.panelVisible) {
            BiliRecognizeResultSheet(
                biliRecognize,
                model::dismissBiliRecognizePanel,
                { track, queue -> model.playBiliRecognizeTrack(track, queue) },
            )
        }

        val collectTrack = collect.track
        // The collect sheet, like the import sheet below, is drawn inside the Scaffold padding;
        // the other sheets are not.
        if (collect.visible && collectTrack != null) Box(Modifier.padding(padding)) {
            CollectSheet(
                collectTrack,
                collect.localPlaylists,
                collect.tab,
                model::setCollectTab,
                model::dismissCollectSheet,
                model::collectToPlaylist,
                model::collectCreateAndAdd,
                model::collectSeriesToLocal,
                model::createBiliFolderAndCollect,
                collect.biliLoggedIn,
                collect.biliFolders,
                collect.selectedBiliFolderId,
                collect.biliSyncing,
                model::setCollectBiliFolder,
                model::collectToSelectedBiliFolder,
                model::refreshCollectBiliFolders,
                { model.requestLogin(MusicSourceType.BILIBILI) },
                model::collectSeriesToSelectedBiliFolder,
                collect.seriesCount,
            )
        }

        if (playSource.visible) {
            // The source sheet is titled with the Recommend state's source label, not the
            // playSource state's.
            PlaySourceSheet(
                recommend.sourceLabel,
                playSource.sources,
                model::dismissPlaySourceSheet,
                model::selectPlaySource,
            )
        }

        if (comments.visible) {
            CommentsSheet(
                comments,
                MelsanixRootDismissCommentsRef(model),
                model::changeCommentsSort,
                model::loadMoreComments,
                model::retryComments,
                model::loadAllCommentReplies,
                model::closeCommentReplies,
                model::toggleCommentLike,
                model::beginReplyComment,
                model::cancelReplyComment,
                MelsanixRootCommentDraftRef(model),
                MelsanixRootPostCommentRef(model),
            )
        }

        if (importPlaylist.visible) Box(Modifier.padding(padding)) {
            ImportPlaylistSheet(
                importPlaylist,
                model::dismissImportPlaylistSheet,
                model::onImportPlaylistInput,
                model::startImportPlaylist,
                model::continueImportPlaylist,
            )
        }

        // Choosing a quality does not close the sheet here; only the dismiss callback clears the
        // flag.
        if (showQualityPicker) {
            QualityPickerSheet(
                playerSettings.quality,
                model::setAudioQuality,
                { showQualityPicker = false },
            )
        }

        if (showSleepPicker) {
            // takeIf turns 0 into null, so the sheet shows no preset or custom value as selected
            // when none is stored.
            SleepTimerSheet(
                sleepSelectedMinutes.takeIf { it > 0 },
                sleepLabel,
                sleepCustomMinutes.takeIf { it > 0 },
                model::startSleepTimer,
                { showSleepPicker = false },
            )
        }
    }
}

/**
 * Shows one snackbar at a time: any earlier one is cancelled and dismissed, then a new coroutine
 * shows this message, limits how long it stays, and handles the undo action.
 */
internal fun flashSnack(
    snackbarHostState: SnackbarHostState,
    snackbarScope: CoroutineScope,
    snackbarJob: MutableState<Job?>,
    accessibilityManager: AccessibilityManager?,
    model: AppViewModel,
    message: String,
    actionToast: AppViewModel.ActionToast? = null,
) {
    // Cancelling the old job and dismissing the visible snackbar makes the new message replace it
    // at once instead of queueing behind it.
    snackbarJob.value?.cancel()
    snackbarHostState.currentSnackbarData?.dismiss()
    snackbarJob.value = snackbarScope.launch {
        // An action counts only when its label is non-blank; an empty label is treated as a plain
        // message.
        val hasAction = actionToast?.actionLabel?.isNotBlank() == true
        // Snackbars with an action stay longer; plain ones are kept short
        val hold = if (hasAction) {
            4_000L
        } else {
            (actionToast?.holdMs ?: 1_100L).coerceIn(800L, 1_400L)
        }
        // Accessibility services can lengthen the timeout, for example when controls are present;
        // without an accessibility manager the raw hold is used.
        val duration = accessibilityManager?.calculateRecommendedTimeoutMillis(
            originalTimeoutMillis = hold,
            containsIcons = false,
            containsText = true,
            containsControls = hasAction,
        ) ?: hold
        // showSnackbar suspends until the snackbar is dismissed; on timeout the call is cancelled,
        // which dismisses the snackbar and leaves result null.
        val result = withTimeoutOrNull(duration) {
            snackbarHostState.showSnackbar(
                message = message,
                actionLabel = actionToast?.actionLabel,
            )
        }
        // Only the undo_not_interested action triggers work here; other action ids are shown but
        // nothing runs when they are tapped.
        if (result == SnackbarResult.ActionPerformed &&
            actionToast?.actionId == "undo_not_interested"
        ) {
            model.undoNotInterested()
        }
    }
}

internal fun shareCurrent(model: AppViewModel, context: Context) {
    // Returns without opening anything when the model has no share text for the current item.
    val text = model.shareTextForCurrent() ?: return
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(intent, "分享"))
}

/**
 * Opens the playlist screen without stacking duplicates: it does nothing when already there, and
 * from Recommend it first pops back to Home so the playlist sits above Home.
 */
internal fun navigateToPlaylistScreen(navController: NavHostController) {
    val backEntry = navController.currentBackStackEntry
    val route = backEntry?.destination?.route
    if (route == "playlist") return
    if (route == RootTab.Recommend.route) {
        navController.popBackStack(RootTab.Home.route, inclusive = false)
    }
    navController.navigate("playlist") {
        launchSingleTop = true
        // restoreState false means the playlist screen always starts fresh instead of resuming a
        // saved state.
        restoreState = false
    }
}

internal fun openPlaylistScreen(model: AppViewModel, navController: NavHostController, detail: Playlist) {
    // The playlist data is handed to the model before navigating, so the destination finds it
    // already set.
    model.openPlaylist(detail)
    navigateToPlaylistScreen(navController)
}

/**
 * Pops the playlist only if it is on top, cancels any pending load in every case, and if Recommend
 * is then exposed, pops further back to Home.
 */
internal fun leavePlaylistScreen(navController: NavHostController, model: AppViewModel) {
    val route = navController.currentBackStackEntry?.destination?.route
    if (route == "playlist") navController.popBackStack()
    model.cancelPlaylistLoad()
    val resumed = navController.currentBackStackEntry?.destination?.route
    if (resumed == RootTab.Recommend.route) {
        navController.popBackStack(RootTab.Home.route, inclusive = false)
    }
}

/**
 * Clears playlist and UP-page entries first, with failures ignored, then goes to Recommend with
 * Home's state saved and Recommend's saved state restored.
 */
internal fun openRecommendPlayer(model: AppViewModel, navController: NavHostController) {
    runCatching {
        navController.popBackStack("playlist", inclusive = true)
    }
    // The UP page goes the same way, so the restored Recommend stack shows the player.
    runCatching { navController.popBackStack("up_space", inclusive = true) }
    model.cancelPlaylistLoad()
    navController.navigate(RootTab.Recommend.route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

internal fun playAndOpen(
    model: AppViewModel,
    hideScaffoldChrome: Boolean,
    navController: NavHostController,
    track: Track,
    queue: List<Track>,
    sourceLabel: String? = null,
    sourceId: String? = null,
    localOnly: Boolean = false,
) {
    // A non-blank sourceId other than "recommend" forces the local flag; for example, "pl-1" gives
    // true, while null, blank or "recommend" give false.
    val openLocalQueue = !sourceId.isNullOrBlank() && sourceId != "recommend"
    model.playTrack(track, queue, localOnly || openLocalQueue, false, sourceLabel, sourceId)
    // Already on Recommend, the new track just plays; from anywhere else the player is opened.
    if (!hideScaffoldChrome) {
        openRecommendPlayer(model, navController)
    }
}

internal fun playSearchAndOpen(
    model: AppViewModel,
    hideScaffoldChrome: Boolean,
    navController: NavHostController,
    track: Track,
) {
    // Any search opened from the immersive video view is cleared before the search result plays.
    model.clearSearchFromImmersiveVideo()
    model.playSearchTrack(track)
    if (!hideScaffoldChrome) {
        openRecommendPlayer(model, navController)
    }
}

/**
 * Switches root tabs and trims detail pages first: Home and Library drop the playlist page and
 * cancel its load, and Home also drops bili_favs.
 */
internal fun selectRootTab(
    model: AppViewModel,
    navController: NavHostController,
    targetTab: RootTab,
) {
    if (targetTab == RootTab.Home || targetTab == RootTab.Library) {
        runCatching { navController.popBackStack("playlist", inclusive = true) }
        if (targetTab == RootTab.Home) {
            runCatching { navController.popBackStack("bili_favs", inclusive = true) }
        }
        model.cancelPlaylistLoad()
    }
    if (targetTab == RootTab.Search) {
        model.clearSearchFromImmersiveVideo()
    }
    navController.navigate(targetTab.route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        // Home never restores its saved stack, so it always opens at its root; the other tabs come
        // back where they were left.
        restoreState = targetTab != RootTab.Home
    }
}

/**
 * Draws a 62 dp bar with two weighted rows of tabs around a fixed 72 dp gap, plus the center tab
 * laid over that gap. A tab is selected when its route equals currentRoute, so a null route
 * selects none.
 */
@Composable
internal fun LineSketchBottomBar(
    currentRoute: String?,
    onTabSelected: (RootTab) -> Unit,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(62.dp)
            .padding(horizontal = 4.dp),
    ) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (item in leftTabs) {
                    BottomTabItem(item, currentRoute == item.tab.route) { onTabSelected(item.tab) }
                }
            }
            // Room for the raised center tab
            Spacer(Modifier.width(72.dp))
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (item in rightTabs) {
                    BottomTabItem(item, currentRoute == item.tab.route) { onTabSelected(item.tab) }
                }
            }
        }
        val center = centerTab
        val selected = currentRoute == center.tab.route
        Column(
            Modifier
                .align(Alignment.Center)
                .width(72.dp)
                .iosClickable(pressedScale = 0.92f, onClick = { onTabSelected(centerTab.tab) })
                .padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                center.icon,
                center.tab.label,
                Modifier.size(if (selected) 30.dp else 28.dp),
                tint = if (selected) {
                    MaterialTheme.colorScheme.onBackground
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            Spacer(Modifier.height(2.dp))
            Text(
                center.tab.label,
                color = if (selected) {
                    MaterialTheme.colorScheme.onBackground
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(3.dp))
            // An unselected tab gets a zero-width underline, which keeps the 1.5 dp height so the
            // label does not shift when selection changes.
            Box(
                Modifier
                    .size(if (selected) 18.dp else 0.dp, 1.5.dp)
                    .background(MaterialTheme.colorScheme.onBackground),
            )
        }
    }
}

/**
 * A tab made of a 24 dp icon, a label and a 16×1 dp underline, with the same selected and
 * unselected colors as the center tab.
 */
@Composable
private fun BottomTabItem(
    item: TabItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .iosClickable(pressedScale = 0.92f, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            item.icon,
            item.tab.label,
            Modifier.size(24.dp),
            tint = if (selected) {
                MaterialTheme.colorScheme.onBackground
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        Spacer(Modifier.height(2.dp))
        Text(
            item.tab.label,
            color = if (selected) {
                MaterialTheme.colorScheme.onBackground
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(3.dp))
        // Zero width when unselected keeps the row height fixed while hiding the underline.
        Box(
            Modifier
                .size(if (selected) 16.dp else 0.dp, 1.dp)
                .background(MaterialTheme.colorScheme.onBackground),
        )
    }
}
