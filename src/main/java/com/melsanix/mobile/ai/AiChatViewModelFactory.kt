/*
 * Builds the chat view model from the shared app instance's config and history stores, source
 * registry and Bilibili API, creating a new LlmClient on every create call.
 */
package com.melsanix.mobile.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.melsanix.mobile.MelsanixApp

class AiChatViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val app = MelsanixApp.instance
        return AiChatViewModel(
            app.llmConfigStore,
            app.aiChatHistoryStore,
            LlmClient(),
            app.hummingConfigStore,
            app.sourceRegistry,
            app.biliApi,
            app,
        ) as T
    }
}
