package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.ui.screens.AiConfigScreen

/** The "ai_config" destination — opened as a nested screen from ai_chat. */
@Suppress("UNUSED_PARAMETER")
internal class AiConfigDestination(
    private val nav: NavHostController,
    private val model: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Both stores come from the application singleton on every composition and are not
        // remembered here.
        val configStore = MelsanixApp.instance.llmConfigStore
        val hummingStore = MelsanixApp.instance.hummingConfigStore
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        // onClose and onBack do the same thing: each pops one entry and returns to whatever lies
        // beneath.
        val onClose: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        AiConfigScreen(
            configStore,
            hummingStore,
            onBack,
            onClose,
            // Marking the BGM profile goes through the view model, which also shows it on the BGM panel.
            model::setBgmModel,
        )
    }
}
