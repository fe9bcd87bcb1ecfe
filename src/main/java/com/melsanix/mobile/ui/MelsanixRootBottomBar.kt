/*
 * Draws the root screen's bottom area from values fixed at construction. The flags decide whether
 * anything is drawn, and the playback State decides whether the mini player appears. Every user
 * action goes to the view model or the nav controller. Because playback.value is read inside
 * invoke, a composition that calls this object recomposes when playback changes. Mini player taps
 * go to openRecommendPlayer or the "queue" route, and tab taps go through selectRootTab.
 */
package com.melsanix.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.ui.components.MiniPlayerBar

/** Bottom chrome of the root screen: mini player above the tab bar, hidden in liquid mode. */
internal class MelsanixRootBottomBar(
    private val liquid: Boolean,
    private val showTabChrome: Boolean,
    private val showPlaylistMini: Boolean,
    private val onRecommend: Boolean,
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val route: String?,
    private val playback: State<PlaybackState>,
) {
    @Composable
    operator fun invoke() {
        // Nothing is drawn unless liquid is false and at least one flag is set. For example,
        // liquid=false, showTabChrome=false and showPlaylistMini=true gives a column holding only
        // the mini player, and only when a track is current. The navigation-bar inset padding
        // keeps the content above the system navigation.
        if (!liquid && (showTabChrome || showPlaylistMini)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .windowInsetsPadding(WindowInsets.navigationBars),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The mini player needs a current track and is left out while onRecommend is true.
                if (playback.value.current != null && !onRecommend) {
                    // launchSingleTop keeps a repeat tap from stacking a second queue entry when
                    // the queue is already on top.
                    MiniPlayerBar(
                        playback = playback.value,
                        onToggle = vm::togglePlay,
                        onNext = vm::next,
                        onPrevious = vm::previous,
                        onOpen = { openRecommendPlayer(vm, nav) },
                        onOpenQueue = { nav.navigate("queue") { launchSingleTop = true } },
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
                // The divider and tab bar appear only with showTabChrome, so showPlaylistMini
                // alone gives the mini player without tabs.
                if (showTabChrome) {
                    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline)
                    LineSketchBottomBar(
                        currentRoute = route,
                        onTabSelected = { tab -> selectRootTab(vm, nav, tab) },
                    )
                }
            }
        }
    }
}
