package com.melsanix.mobile.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.LibraryAdd
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.ui.components.BiliPlayerSurface
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal val heartRed = Color(0xFFFF4D6D)

/** The centre heart of a double tap: pops and sways, then fades out and calls [onEnd]. */
internal suspend fun runHeartAnim(
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
    rotate: Animatable<Float, AnimationVector1D>,
    onEnd: () -> Unit,
) {
    scale.snapTo(0.6f)
    alpha.snapTo(1f)
    rotate.snapTo(-6f)
    coroutineScope {
        launch { animateHeartScale(scale) }
        animateHeartRotate(rotate)
    }
    alpha.animateTo(0f, tween(300, delayMillis = 250))
    onEnd()
}

@Composable
private fun FloatingHeart(burst: HeartBurst, onDone: () -> Unit) {
    val rise = remember { Animatable(0f) }
    val scale = remember { Animatable(burst.scale * 0.5f) }
    LaunchedEffect(burst.id) {
        delay(burst.delayMs)
        coroutineScope {
            launch { animateFloatingHeartPulse(scale, burst.scale) }
            animateFloatingHeartRise(rise)
        }
        onDone()
    }
    Icon(
        Icons.Filled.Favorite, null,
        Modifier.offset { IntOffset(burst.x.toInt() - 36, (burst.y + rise.value * density).toInt() - 36) }.size(24.dp)
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value; alpha = 1f + rise.value / 100f },
        tint = heartRed,
    )
}

/** The landscape video player: tap shows the controls, double tap likes, holding the lower half speeds up. */
@Composable
fun FullscreenVideoScreen(
    state: PlaybackState,
    isLiked: Boolean,
    isDisliked: Boolean,
    qualityLabel: String,
    gestureMode: VideoGestureMode,
    onBack: () -> Unit,
    onTogglePlay: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSeek: (Long) -> Unit,
    onToggleLike: () -> Unit,
    onToggleNotInterested: () -> Unit,
    onOpenComments: () -> Unit,
    onShare: () -> Unit,
    onOpenCollect: () -> Unit,
    onOpenQualityPicker: () -> Unit,
    onOpenSleepPicker: () -> Unit,
    onPreviousRecommendVideo: () -> Unit,
    onSetSpeed: (Float) -> Unit,
    currentSpeed: () -> Float,
    onPlaySeries: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val activity = LocalContext.current as? Activity
    val view = LocalView.current
    DisposableEffect(Unit) {
        val prevOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity?.window?.let { window ->
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, view).hide(WindowInsetsCompat.Type.systemBars())
        }
        FullscreenDisposable(onSetSpeed, activity, prevOrientation, view)
    }
    val flashHint = remember { mutableStateOf<String?>(null) }
    val holdMode = remember { mutableStateOf<HoldMode?>(null) }
    val lockedSpeed = remember { mutableFloatStateOf(currentSpeed()) }
    val speedLocked = remember { mutableStateOf(lockedSpeed.floatValue != 1f) }
    val pointerDown = remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(true) }
    LaunchedEffect(flashHint.value, holdMode.value) {
        if (flashHint.value != null && holdMode.value == null) {
            delay(800)
            flashHint.value = null
        }
    }
    // The controls hide 3 s after they show, but not while a finger is down.
    LaunchedEffect(showControls, pointerDown.value) {
        if (showControls && !pointerDown.value) {
            delay(3000)
            showControls = false
        }
    }
    val heartScale = remember { Animatable(0f) }
    val heartAlpha = remember { Animatable(0f) }
    val heartRotate = remember { Animatable(0f) }
    val heartVisible = remember { mutableStateOf(false) }
    var heartAt by remember { mutableStateOf(Offset.Zero) }
    val bursts = remember { mutableStateListOf<HeartBurst>() }
    val scope = rememberCoroutineScope()
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Box(modifier.fillMaxSize().background(Color.Black)) {
            BiliPlayerSurface(Modifier.fillMaxSize())
            var dragY = 0f
            Box(
                Modifier.fillMaxSize()
                    .pointerInput(Unit) { awaitPointerEventScope { awaitPointerDown(pointerDown) } }
                    .pointerInput(gestureMode, isLiked) {
                        detectTapGestures(
                            onPress = { onHoldPress(it, gestureMode, size.height.toFloat(), onSetSpeed, holdMode, speedLocked, lockedSpeed, flashHint) },
                            onTap = { showControls = !showControls },
                            onDoubleTap = { pos ->
                                if (!isLiked) onToggleLike()
                                heartAt = pos
                                heartVisible.value = true
                                scope.launch { heartAnimation(heartScale, heartAlpha, heartRotate, heartVisible) }
                                val id = System.nanoTime()
                                repeat(3) { i -> bursts += HeartBurst(id + i, pos.x + (i - 1) * 48f, pos.y, 0.8f + i * 0.2f, i * 90L) }
                            },
                        )
                    }
                    .pointerInput(gestureMode) {
                        // Douyin mode: swipe up for the next video, down for the one before.
                        if (gestureMode == VideoGestureMode.DOUYIN) {
                            detectVerticalDragGestures(onDragStart = { dragY = 0f }, onDragEnd = {
                                if (dragY < -size.height / 6f) onNext() else if (dragY > size.height / 6f) onPreviousRecommendVideo()
                            }) { _, dy -> dragY += dy }
                        }
                    },
            )
            if (heartVisible.value) {
                Icon(
                    Icons.Filled.Favorite, "喜欢",
                    Modifier.offset { IntOffset(heartAt.x.toInt() - 48.dp.roundToPx(), heartAt.y.toInt() - 48.dp.roundToPx()) }.size(96.dp)
                        .graphicsLayer { scaleX = heartScale.value; scaleY = heartScale.value; alpha = heartAlpha.value; rotationZ = heartRotate.value },
                    tint = heartRed,
                )
            }
            bursts.toList().forEach { b -> androidx.compose.runtime.key(b.id) { FloatingHeart(b) { bursts.remove(b) } } }
            AnimatedVisibility(showControls, Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "返回") }
                        Text(state.current?.title.orEmpty(), Modifier.weight(1f), maxLines = 1)
                        TextButton(onClick = {
                            val speeds = listOf(1f, 1.25f, 1.5f, 2f)
                            val next = speeds[(speeds.indexOf(lockedSpeed.floatValue) + 1) % speeds.size]
                            onSetSpeed(next)
                            lockedSpeed.floatValue = next
                            speedLocked.value = next != 1f
                            flash(flashHint, "${next}x")
                        }) { Text("${lockedSpeed.floatValue}x", color = Color.White) }
                        TextButton(onClick = onOpenQualityPicker) { Text(qualityLabel, color = Color.White) }
                        IconButton(onClick = onOpenSleepPicker) { Icon(Icons.Outlined.Bedtime, "定时关闭") }
                    }
                    Column(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)) {
                        IconButton(onClick = onToggleLike) {
                            Icon(if (isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, if (isLiked) "取消喜欢" else "喜欢", tint = if (isLiked) heartRed else Color.White)
                        }
                        IconButton(onClick = onToggleNotInterested) { MusicImmersiveModeDislikeIcon(isDisliked) }
                        IconButton(onClick = onOpenComments) { Icon(Icons.Outlined.ChatBubbleOutline, "评论") }
                        IconButton(onClick = onOpenCollect) { Icon(Icons.Outlined.LibraryAdd, "收藏") }
                        IconButton(onClick = onShare) { Icon(Icons.Outlined.Share, "分享") }
                        IconButton(onClick = onPlaySeries) { Icon(Icons.Outlined.VideoLibrary, "合集连播") }
                    }
                    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 16.dp)) {
                        val duration = state.durationMs.takeIf { it > 0 } ?: state.current?.durationMs ?: 0L
                        var seeking by remember { mutableStateOf<Float?>(null) }
                        Slider(
                            value = seeking ?: if (duration > 0) (state.positionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f,
                            onValueChange = { seeking = it },
                            onValueChangeFinished = { seeking?.let { onSeek((it * duration).toLong()) }; seeking = null },
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = onPreviousRecommendVideo) { Icon(Icons.Outlined.History, "上一个视频") }
                            IconButton(onClick = onPrevious) { Icon(Icons.Outlined.SkipPrevious, "上一首") }
                            IconButton(onClick = onTogglePlay) {
                                Icon(if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (state.isPlaying) "暂停" else "播放")
                            }
                            IconButton(onClick = onNext) { Icon(Icons.Outlined.SkipNext, "下一首") }
                        }
                    }
                }
            }
            AnimatedVisibility(flashHint.value != null, Modifier.align(Alignment.Center)) {
                FlashHintContent(flashHint)(this)
            }
        }
    }
}
