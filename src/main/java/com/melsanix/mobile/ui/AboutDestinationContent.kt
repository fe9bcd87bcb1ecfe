/*
 * Shows the about screen for a navigation destination, reading the app version from the shared
 * me-state and popping the back stack when the screen asks to go back.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.ui.screens.AboutEasterEggScreen

internal class AboutDestinationContent(
    private val nav: NavHostController,
    private val meDelegate: State<MeUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The version is read from the State during composition, so a change to the me-state
        // recomposes the screen with the new value.
        AboutEasterEggScreen(
            appVersion = meDelegate.value.appVersion,
            onBack = { nav.popBackStack() },
        )
    }
}
