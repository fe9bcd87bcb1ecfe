/*
 * Shows the update screen with a back action that pops this entry and a changelog action that
 * pushes the changelog route.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melsanix.mobile.ui.screens.UpdateScreen

/** The update destination; links on to the changelog. */
@Suppress("UNUSED_PARAMETER")
internal class UpdateDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        // launchSingleTop keeps repeated taps from stacking duplicate changelog entries when it is
        // already on top.
        val onOpenChangelog: () -> Unit = remember(nav) {
            { nav.navigate("changelog") { launchSingleTop = true } }
        }
        UpdateScreen(onBack, onOpenChangelog)
    }
}
