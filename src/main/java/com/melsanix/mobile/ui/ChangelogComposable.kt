/*
 * Renders the changelog screen as a navigation destination and wires its back action to pop the
 * controller's back stack.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.ui.screens.ChangelogScreen

internal class ChangelogComposable(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on nav so the same lambda is reused across recompositions; the trailing Unit makes
        // it return Unit instead of popBackStack's Boolean.
        val onBack = remember(nav) {
            { nav.popBackStack()
                Unit }
        }
        ChangelogScreen(onBack = onBack)
    }
}
