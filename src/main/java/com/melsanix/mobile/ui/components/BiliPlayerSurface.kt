/*
 * Shows video from the app-wide player engine inside a black box, using an inflated PlayerView
 * with its built-in controller turned off. The factory builds the view, the update lambda
 * re-applies the player and resize mode on every recomposition, and both the release lambda and a
 * dispose effect hide the view and unbind its player. A remembered one-slot array holds the live
 * view so that the cleanup paths can reach it.
 */
package com.melsanix.mobile.ui.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.R

/**
 * Bili 播放器表面：显示视频帧。纯渲染组件——把播放引擎的播放器绑定到 [PlayerView]，
 * **不**响应播放 / 暂停 / seek / 音量。
 */
@Composable
@OptIn(UnstableApi::class)
public fun BiliPlayerSurface(
    modifier: Modifier = Modifier,
    fitToView: Boolean = true,
    @Suppress("UNUSED_PARAMETER") autoPlay: Boolean = false,
) {
    // A different player instance re-keys the remembered lambdas below.
    val player = MelsanixApp.instance.playerEngine.player
    // Mutable slot that persists across recompositions; it holds the current PlayerView, or null
    // after release.
    val holder = remember { arrayOfNulls<PlayerView?>(1) }
    // AndroidView calls its factory only when it creates a view, so changes to an existing view
    // are applied through onViewUpdate.
    val view = remember(fitToView, player, holder) {
        { context: Context ->
            val v = LayoutInflater.from(context).inflate(R.layout.bili_player_view, null, false) as PlayerView
            // With a null parent, inflation drops the root layout params, so match-parent params
            // are set here.
            v.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            )
            v.useController = false
            // FIT letterboxes the whole frame; ZOOM fills the view and crops the overflow.
            v.resizeMode = if (fitToView) AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            v.player = player
            holder[0] = v
            v
        }
    }
    val storage = holder
    val activeHolder = storage
    val playerView = view
    // Clears the slot only if it still points at this view, so a newer view stored there is kept.
    val onViewRelease = remember(activeHolder) {
        { v: PlayerView ->
            v.visibility = View.GONE
            v.player = null
            if (activeHolder[0] === v) activeHolder[0] = null
        }
    }
    val storage2 = activeHolder
    val activeHolder2 = storage2
    val onViewUpdate = remember(fitToView, activeHolder2, player) {
        { v: PlayerView ->
            activeHolder2[0] = v
            // Rebinds the player when it differs, for example after a cleanup path has set it to
            // null.
            if (v.player !== player) v.player = player
            v.resizeMode = if (fitToView) AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            v.visibility = View.VISIBLE
        }
    }
    Box(modifier = modifier
        .background(Color.Black)) {
        AndroidView(
            factory = playerView,
            modifier = Modifier.fillMaxSize(),
            onRelease = onViewRelease,
            update = onViewUpdate
        )
        val releaseHolder = storage2

        // Keyed on Unit, so the cleanup runs once, when the surface leaves the composition.
        DisposableEffect(Unit) {
            onDispose {
                val v = releaseHolder[0]
                if (v != null) {
                    v.visibility = View.GONE
                    v.player = null
                }
                releaseHolder[0] = null
            }
        }
    }

}
