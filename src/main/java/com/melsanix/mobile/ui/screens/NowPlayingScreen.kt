/*
 * Shows the player, choosing the video page or the music page from videoMode and handing each only
 * the callbacks it uses. Both pages share ProgressRow, which uses timeLabel, and NpButton, an icon
 * button labelled for accessibility. The video page keeps its own UI state: a flash hint cleared
 * 800 ms after it is set unless hold-speed is active, a hold-speed flag, a speed lock and a local
 * brightness value. Its three gesture layers write into that state through flash. Playback speed
 * goes straight to the app's player engine rather than through a callback, while seeking, liking
 * and brightness go through the callbacks.
 */
package com.melsanix.mobile.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Forward10
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.LibraryAdd
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Replay10
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.SoundFx
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.ui.PlayModeLabel
import com.melsanix.mobile.ui.components.BiliPlayerSurface
import kotlinx.coroutines.delay

/** Shows [text] in the flash hint; the screen clears it shortly after. */
internal fun flash(flashHint: MutableState<String?>, text: String) {
    // mutableStateOf uses structural equality, so setting the same text twice in a row is no
    // change: the clearing effect isn't restarted, and the first 800 ms timer stands.
    flashHint.value = text
}

/** The player page: the video-style page in video mode, the music page otherwise. */
@Composable
fun NowPlayingScreen(
    state: PlaybackState,
    isLiked: Boolean,
    isNotInterested: Boolean,
    onClose: () -> Unit,
    onAddFav: () -> Unit,
    onLike: () -> Unit,
    onDislike: () -> Unit,
    onSeekRelative: (Float) -> Unit,
    onAutoplay: () -> Unit,
    onPrevious: () -> Unit,
    onNotInterested: () -> Unit,
    onOpenQueue: () -> Unit,
    onAddCollect: () -> Unit,
    onAddBiliCollect: () -> Unit,
    onOpenComments: () -> Unit,
    onToggleFavoriteArtist: () -> Unit,
    onShare: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenQuality: () -> Unit,
    qualityLabel: String,
    sleepLabel: String,
    playModeLabel: PlayModeLabel,
    onCyclePlayMode: () -> Unit,
    soundFxEnabled: SoundFx,
    onToggleSoundFx: () -> Unit,
    videoMode: Boolean,
    gestureMode: VideoGestureMode,
    onOpenFullscreenVideo: () -> Unit,
    onNudgeVideoBrightness: (Float) -> Unit,
    onPlayCollection: () -> Unit,
    onOpenUpSpace: () -> Unit,
    onOpenSleep: () -> Unit,
    ownerFaceUrl: String,
    modifier: Modifier = Modifier,
) {
    // The video page ignores the play mode, sound effect and sleep-opening arguments; the music
    // page ignores gestureMode, the Bili and artist actions and the fullscreen and brightness
    // callbacks.
    if (videoMode) {
        NowPlayingVideoMode(
            state, isLiked, isNotInterested, gestureMode, onClose, onLike, onNotInterested, onOpenQueue, onSeekRelative,
            onAddFav, onDislike, onAutoplay, onPrevious, onAddCollect, onAddBiliCollect, onOpenComments, onToggleFavoriteArtist,
            onShare, onOpenSearch, qualityLabel, sleepLabel, onOpenFullscreenVideo, onNudgeVideoBrightness, onPlayCollection,
            onOpenUpSpace, onOpenQuality, ownerFaceUrl, modifier,
        )
    } else {
        NowPlayingStandardMode(
            state, isLiked, isNotInterested, onClose, onLike, onNotInterested, onOpenQueue, onSeekRelative, onPrevious,
            onAddCollect, onOpenComments, onOpenQuality, onOpenSleep, qualityLabel, sleepLabel, playModeLabel, onCyclePlayMode,
            soundFxEnabled, onToggleSoundFx, modifier,
        )
    }
}

@Composable
private fun NpButton(icon: ImageVector, label: String, tint: Color = LocalContentColor.current, onClick: () -> Unit) {
    // `label` becomes the content description. The default tint is the current content colour,
    // which is white inside the video page's provider.
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label, tint = tint) }
}

/**
 * Whole minutes, then seconds modulo 60, with no hour field: 125_000 ms gives "2:05" and 3_700_000
 * ms gives "61:40".
 */
private fun timeLabel(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

@Composable
private fun ProgressRow(state: PlaybackState) {
    // The player's duration is used when positive, otherwise the track's own, otherwise 0. A
    // duration of 0 pins the bar at 0 and shows "0:00" as the total.
    val duration = state.durationMs.takeIf { it > 0 } ?: state.current?.durationMs ?: 0L
    // The fraction is clamped because position can pass duration, e.g. 30_000 of 120_000 ms fills
    // 0.25 of the bar, and 130_000 ms still fills it only to 1.
    LinearProgressIndicator(
        progress = { if (duration > 0) (state.positionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f },
        modifier = Modifier.fillMaxWidth(),
    )
    Text("${timeLabel(state.positionMs)} / ${timeLabel(duration)}", style = MaterialTheme.typography.labelSmall)
}

/** The music page: cover, title, progress and the player's buttons. */
@Composable
internal fun NowPlayingStandardMode(
    state: PlaybackState,
    isLiked: Boolean,
    isNotInterested: Boolean,
    onClose: () -> Unit,
    onLike: () -> Unit,
    onNotInterested: () -> Unit,
    onOpenQueue: () -> Unit,
    onSeekRelative: (Float) -> Unit,
    onPrevious: () -> Unit,
    onAddCollect: () -> Unit,
    onOpenComments: () -> Unit,
    onOpenQuality: () -> Unit,
    onOpenSleep: () -> Unit,
    qualityLabel: String,
    sleepLabel: String,
    playModeLabel: PlayModeLabel,
    onCyclePlayMode: () -> Unit,
    soundFx: SoundFx,
    onToggleSoundFx: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no current track, the cover model is null, the title reads "未在播放" and the artist line
    // is empty.
    val track = state.current
    // The column scrolls, so all three button rows stay reachable on short screens.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NpButton(Icons.Outlined.KeyboardArrowDown, "关闭", onClick = onClose)
            Text("正在播放", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            NpButton(Icons.Outlined.List, "播放队列", onClick = onOpenQueue)
        }
        AsyncImage(
            model = track?.coverUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
        )
        Text(track?.title ?: "未在播放", style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(track?.artist.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        ProgressRow(state)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Icon and label both follow isLiked, so the description names the action a tap will
            // take.
            NpButton(if (isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, if (isLiked) "取消喜欢" else "喜欢", onClick = onLike)
            // The dislike icon comes from MusicImmersiveModeDislikeIcon and is given the current
            // mark.
            IconButton(onClick = onNotInterested) { MusicImmersiveModeDislikeIcon(isNotInterested) }
            NpButton(Icons.Outlined.ChatBubbleOutline, "评论", onClick = onOpenComments)
            NpButton(Icons.Outlined.LibraryAdd, "收藏", onClick = onAddCollect)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // PlayModeIcon returns a composable lambda, which is invoked here inside the button.
            IconButton(onClick = onCyclePlayMode) { PlayModeIcon(playModeLabel).invoke() }
            // The same seconds value that the video drag passes to onSeekRelative, here a fixed
            // ±10.
            NpButton(Icons.Outlined.Replay10, "后退 10 秒") { onSeekRelative(-10f) }
            NpButton(Icons.Outlined.SkipPrevious, "上一首", onClick = onPrevious)
            NpButton(Icons.Outlined.Forward10, "前进 10 秒") { onSeekRelative(10f) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = onOpenQuality) { Text(qualityLabel) }
            // A blank sleep label falls back to "定时关闭".
            TextButton(onClick = onOpenSleep) { Text(sleepLabel.ifBlank { "定时关闭" }) }
            TextButton(onClick = onToggleSoundFx) { Text(soundFx.label) }
        }
    }
}

/** The video page: the video fills the screen, with the gestures of [gestureMode] and a side rail of actions. */
@Composable
internal fun NowPlayingVideoMode(
    state: PlaybackState,
    isLiked: Boolean,
    isNotInterested: Boolean,
    gestureMode: VideoGestureMode,
    onClose: () -> Unit,
    onLike: () -> Unit,
    onNotInterested: () -> Unit,
    onOpenQueue: () -> Unit,
    onSeekRelative: (Float) -> Unit,
    onAddFav: () -> Unit,
    onDislike: () -> Unit,
    onAutoplay: () -> Unit,
    onPrevious: () -> Unit,
    onAddCollect: () -> Unit,
    onAddBiliCollect: () -> Unit,
    onOpenComments: () -> Unit,
    onToggleFavoriteArtist: () -> Unit,
    onShare: () -> Unit,
    onOpenSearch: () -> Unit,
    qualityLabel: String,
    sleepLabel: String,
    onOpenFullscreenVideo: () -> Unit,
    onNudgeVideoBrightness: (Float) -> Unit,
    onPlayCollection: () -> Unit,
    onOpenUpSpace: () -> Unit,
    onOpenQuality: () -> Unit,
    ownerFaceUrl: String,
    modifier: Modifier = Modifier,
) {
    // The cast is safe-called, so with a non-Activity context no window flag is set.
    val activity = LocalContext.current as? Activity
    // Keyed on the activity, the keep-screen-on flag is added on entry. The block's last call
    // supplies the DisposableEffectResult that runs when this page leaves composition.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        NowPlayingDouyinStyleVideoModeDisposable(activity)
    }
    // A non-null value is the text of the centre hint; null hides it.
    val flashHint = remember { mutableStateOf<String?>(null) }
    val holdSpeedActive = remember { mutableStateOf(false) }
    val speedLocked = remember { mutableStateOf(false) }
    val brightness = remember { mutableFloatStateOf(1f) }
    val onSetSpeed: (Float) -> Unit = { MelsanixApp.instance.playerEngine.player.setPlaybackSpeed(it) }
    // Keyed on both values, a new hint text restarts the 800 ms countdown. While hold-speed is
    // active the hint stays, and when hold-speed ends the effect reruns and clears it 800 ms
    // later.
    LaunchedEffect(flashHint.value, holdSpeedActive.value) {
        if (flashHint.value != null && !holdSpeedActive.value) {
            delay(800)
            flashHint.value = null
        }
    }
    val track = state.current
    // Everything inside defaults to white content on the black background.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Box(modifier.fillMaxSize().background(Color.Black)) {
            // The video surface is drawn first, so the gesture layer, the bars and the hint sit on
            // top of it.
            BiliPlayerSurface(Modifier.fillMaxSize())
            // Accumulates horizontal drag in pixels between drag start and end.
            var dragX = 0f
            Box(
                Modifier.fillMaxSize()
                    .pointerInput(gestureMode) {
                        detectTapGestures(
                            onPress = NowPlayingDouyinStylePressHandler(gestureMode, size.height.toFloat(), onSetSpeed, holdSpeedActive, flashHint, speedLocked),
                            onDoubleTap = {
                                if (!isLiked) onLike()
                                flash(flashHint, "❤")
                            },
                        )
                    }
                    .pointerInput(Unit) {
                        // A drag across the full width seeks 90 seconds. With a 1080 px width and
                        // 540 px dragged right, it seeks +45 and flashes "+45s"; dragging left
                        // gives a negative value.
                        detectHorizontalDragGestures(onDragStart = { dragX = 0f }, onDragEnd = {
                            val seconds = dragX / size.width * 90f
                            onSeekRelative(seconds)
                            flash(flashHint, "%+.0fs".format(seconds))
                        }) { _, dx -> dragX += dx }
                    }
                    .pointerInput(Unit) {
                        // Only drags on the left half change brightness. Upward motion has
                        // negative dy, so negating it makes up brighter.
                        detectVerticalDragGestures { change, dy ->
                            if (change.position.x < size.width / 2f) {
                                // With a 2000 px height, a 200 px upward drag gives delta 0.1.
                                val delta = -dy / size.height
                                // The local value is clamped to 0.1..1 for the hint, but
                                // onNudgeVideoBrightness receives the unclamped delta.
                                brightness.floatValue = (brightness.floatValue + delta).coerceIn(0.1f, 1f)
                                onNudgeVideoBrightness(delta)
                                flash(flashHint, "亮度 ${(brightness.floatValue * 100).toInt()}%")
                            }
                        }
                    },
            )
            // The top bar shows the sleep label only when it isn't blank.
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                NpButton(Icons.Outlined.KeyboardArrowDown, "关闭", onClick = onClose)
                NpButton(Icons.Outlined.Search, "搜索", onClick = onOpenSearch)
                Box(Modifier.weight(1f))
                if (sleepLabel.isNotBlank()) Text(sleepLabel)
                TextButton(onClick = onOpenQuality) { Text(qualityLabel, color = Color.White) }
                NpButton(Icons.Outlined.Autorenew, "自动连播", onClick = onAutoplay)
                NpButton(Icons.Outlined.List, "播放队列", onClick = onOpenQueue)
            }
            Column(Modifier.align(Alignment.CenterEnd).padding(end = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // A blank face URL becomes a null model, leaving the grey circle; tapping it opens
                // the UP space.
                AsyncImage(
                    model = ownerFaceUrl.ifBlank { null },
                    contentDescription = "UP 主空间",
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.Gray).clickable(onClick = onOpenUpSpace),
                )
                NpButton(Icons.Outlined.PersonAdd, "关注 UP 主", onClick = onToggleFavoriteArtist)
                // The liked heart is tinted heartRed, the unliked one white.
                NpButton(if (isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, if (isLiked) "取消喜欢" else "喜欢", if (isLiked) heartRed else Color.White, onLike)
                IconButton(onClick = onNotInterested) { MusicImmersiveModeDislikeIcon(isNotInterested) }
                NpButton(Icons.Outlined.ChatBubbleOutline, "评论", onClick = onOpenComments)
                NpButton(Icons.Outlined.StarBorder, "加入我喜欢", onClick = onAddFav)
                NpButton(Icons.Outlined.LibraryAdd, "收藏", onClick = onAddCollect)
                NpButton(Icons.Outlined.Collections, "收藏到 B 站", onClick = onAddBiliCollect)
                NpButton(Icons.Outlined.Share, "分享", onClick = onShare)
                NpButton(Icons.Outlined.VideoLibrary, "合集连播", onClick = onPlayCollection)
                NpButton(Icons.Outlined.Fullscreen, "全屏", onClick = onOpenFullscreenVideo)
            }
            // Title, artist, progress and two buttons are anchored to the bottom-left over the
            // video.
            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp)) {
                Text(track?.title ?: "未在播放", maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                // The artist gets an "@" prefix unless blank, so an empty artist shows no lone
                // "@".
                Text(track?.artist.orEmpty().let { if (it.isBlank()) it else "@$it" })
                ProgressRow(state)
                Row {
                    NpButton(Icons.Outlined.SkipPrevious, "上一首", onClick = onPrevious)
                    NpButton(Icons.Outlined.Block, "不喜欢并跳过", onClick = onDislike)
                }
            }
            // The hint fades in while a text is set. FlashHintContent returns a lambda that is
            // invoked with the AnimatedVisibility scope.
            AnimatedVisibility(flashHint.value != null, Modifier.align(Alignment.Center)) {
                FlashHintContent(flashHint)(this)
            }
        }
    }
}
