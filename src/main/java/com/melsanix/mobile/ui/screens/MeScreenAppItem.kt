/*
 * Builds the app section of a list: a settings row, then an about row showing the version, where
 * quick repeated taps on the about row unlock a hidden action. The tap count, tap and toast
 * timestamps and unlocked flag are Compose state holders passed in by the caller, so their state
 * is owned outside this class. Every about tap runs one remembered lambda, which updates that
 * state and calls the toast or easter-egg callback.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.MeUiState
import com.melsanix.mobile.ui.components.LineFrame
import com.melsanix.mobile.ui.components.SectionTitle

internal class MeScreenAppItem(
    private val state: MeUiState,
    private val onOpenSettings: () -> Unit,
    private val onAboutSystemToast: (String) -> Unit,
    private val onOpenEasterEgg: () -> Unit,
    private val aboutTapsNeeded: Int,
    private val aboutUnlocked: MutableState<Boolean>,
    private val lastAboutToastAt: MutableLongState,
    private val lastAboutTapAt: MutableLongState,
    private val aboutTaps: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionTitle(title = "应用")
        Spacer(Modifier.height(8.dp))
        LineFrame(Modifier.fillMaxWidth(), contentPadding = 0.dp) {
            MeNavRow(
                icon = Icons.Outlined.Settings,
                title = "外观设置",
                value = "",
                onClick = onOpenSettings,
            )
        }
        Spacer(Modifier.height(12.dp))
        LineFrame(Modifier.fillMaxWidth(), contentPadding = 0.dp) {
            val versionSummary = "v${state.appVersion}"
            // Remembered only against the two callbacks; the counters are read from their state
            // holders on every click rather than frozen at creation.
            val onAboutClick = remember(onAboutSystemToast, onOpenEasterEgg) {
                fn@{
                    val now = System.currentTimeMillis()
                    // Once unlocked, taps are no longer counted and only show a toast, at most
                    // once per 1.5 s.
                    if (aboutUnlocked.value) {
                        if (now - lastAboutToastAt.longValue > 1500L) {
                            lastAboutToastAt.longValue = now
                            onAboutSystemToast("不用再点了")
                        }
                        return@fn
                    }
                    // Taps more than 1.5 s apart restart the count.
                    if (now - lastAboutTapAt.longValue > 1500L) {
                        aboutTaps.intValue = 0
                    }
                    lastAboutTapAt.longValue = now
                    aboutTaps.intValue += 1
                    // Example: with aboutTapsNeeded 7, the fourth quick tap leaves 3 and shows the
                    // first countdown toast, and the seventh leaves 0 and unlocks.
                    val remaining = aboutTapsNeeded - aboutTaps.intValue
                    if (remaining <= 0) {
                        // Stamping the toast time here keeps a tap within 1.5 s of unlocking from
                        // showing the post-unlock toast.
                        aboutUnlocked.value = true
                        aboutTaps.intValue = 0
                        lastAboutToastAt.longValue = now
                        onOpenEasterEgg()
                        return@fn
                    }
                    // Countdown toasts appear only for the last three steps and at most once per
                    // 400 ms; a faster tap is still counted but shows no toast.
                    if (remaining in 1..3 && now - lastAboutToastAt.longValue > 400L) {
                        lastAboutToastAt.longValue = now
                        onAboutSystemToast("还差 $remaining 次")
                    }
                }
            }
            MeNavRow(
                icon = Icons.Outlined.Info,
                title = "关于 Melsanix",
                value = versionSummary,
                onClick = onAboutClick,
            )
        }
    }
}
