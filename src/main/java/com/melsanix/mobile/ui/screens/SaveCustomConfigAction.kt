/*
 * Wraps saveCustomConfig as a () -> Unit function object, so it can be handed to a button or other
 * callback. It keeps the state holders themselves, not their values.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.melsanix.mobile.ai.LlmConfigStore
import com.melsanix.mobile.ai.LlmProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Save action of the custom configuration page: runs the save in the given scope.
internal class SaveCustomConfigAction(private val scope: CoroutineScope, private val customName: MutableState<String>, private val customProtocol: MutableState<LlmProtocol>, private val store: LlmConfigStore, private val customBase: MutableState<String>, private val customModel: MutableState<String>, private val apiKey: MutableState<String>, private val capVision: MutableState<Boolean>, private val capAudio: MutableState<Boolean>, private val capVideo: MutableState<Boolean>, private val busy: MutableState<Boolean>, private val error: MutableState<String?>, private val onSaved: () -> Unit) : () -> Unit {
    /**
     * Returns at once; each call launches its own coroutine, and this class neither reads nor sets
     * busy.
     */
    override fun invoke() {
        scope.launch {
            // Values are read only when the coroutine runs, so edits made before that point are
            // included.
            saveCustomConfig(store, customName, customProtocol, customBase, customModel, apiKey, capVision, capAudio, capVideo, busy, onSaved, error);
        }
    }
}
