package com.melsanix.mobile.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.ui.PlaylistDetailUiState
import com.melsanix.mobile.ui.components.CoverArt
import com.melsanix.mobile.ui.components.LineButton
import com.melsanix.mobile.ui.theme.LiquidType
import com.melsanix.mobile.ui.theme.isLiquidTheme
import com.melsanix.mobile.ui.theme.liquidTokens

/**
 * canChangeCover and canRename decide whether the cover and the title get a click handler at all.
 */
internal class PlaylistDetailHeaderItem(
    private val state: PlaylistDetailUiState,
    private val canChangeCover: Boolean,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val canRename: Boolean,
    private val onPlayAll: () -> Unit,
    private val playArmed: MutableState<Boolean>,
    private val showRename: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // A missing playlist gives a null cover URL, which is passed on unchanged.
      val cover = state.playlist?.coverUrl
      val coverSize = if (isLiquidTheme()) 200.dp else 148.dp
      CoverArt(
          coverUrl = cover,
          modifier = if (canChangeCover) Modifier.clickable { launcher.launch("image/*") } else Modifier,
          size = coverSize,
          shape =
              if (isLiquidTheme()) {
                // Only the liquid theme supplies a rounded shape from its tokens; otherwise null
                // is passed as the shape.
                RoundedCornerShape(liquidTokens().cornerNowPlaying)
              } else {
                null
              },
      )
      Spacer(Modifier.height(16.dp))
      Text(
          text = state.playlist?.title ?: "歌单",
          style = MaterialTheme.typography.headlineMedium,
          modifier = if (canRename) Modifier.clickable { showRename.value = true } else Modifier,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(4.dp))
      // With a positive total, for example page 2 with 20 tracks loaded and 57 in all, it shows
      // the page number, the page count and the total. A total of 0 or less shows only the loaded
      // count.
      Text(
          text =
              if (state.total > 0) {
                "第 ${state.page} 页 · 本页 ${state.tracks.size} 首 · 共 ${state.total} 首"
              } else {
                "${state.tracks.size} 首"
              },
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      Spacer(Modifier.height(16.dp))
      // The play-all button is left out entirely when the page has no tracks.
      if (state.tracks.isNotEmpty()) {
        if (isLiquidTheme()) {
          // This is a pill-shaped accent box whose click is disabled while playArmed is false.
          // Unlike the other variant, it is not disabled while state.loading is true.
          Box(
              modifier =
                  Modifier.height(44.dp)
                      .clip(RoundedCornerShape(999.dp))
                      .background(liquidTokens().accent)
                      .clickable(enabled = playArmed.value) { onPlayAll() }
                      .padding(horizontal = 20.dp),
              contentAlignment = Alignment.Center,
          ) {
            Text(
                text = "播放全部",
                style = LiquidType.headline,
                color = androidx.compose.ui.graphics.Color.White,
            )
          }
        } else {
          // The button is enabled only when armed and not loading. onClick checks playArmed again
          // at click time.
          LineButton(
              sym = "播放全部",
              onClick = { if (playArmed.value) onPlayAll() },
              modifier = Modifier.fillMaxWidth(),
              filled = true,
              enabled = playArmed.value && !state.loading,
          )
        }
      }
      Spacer(Modifier.height(16.dp))
    }
  }
}
