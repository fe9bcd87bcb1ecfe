/*
 * Wraps saveHummingConfig as a () -> Unit callback that launches the save in the given scope. The
 * field states and cfg are held rather than read, so the save sees them as they are when the
 * coroutine runs.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsanix.mobile.ai.HummingConfigState
import com.melsanix.mobile.ai.HummingConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Save action of the humming configuration page: runs the save in the given scope.
internal class SaveHummingConfigAction(private val scope: CoroutineScope, private val apiKey: MutableState<String>, private val acrHost: MutableState<String>, private val store: HummingConfigStore, private val acrAccessKey: MutableState<String>, private val cfg: State<HummingConfigState>, private val acrAccessSecret: MutableState<String>, private val appId: MutableState<String>, private val busy: MutableState<Boolean>, private val error: MutableState<String?>, private val onSaved: () -> Unit) : () -> Unit {
    /**
     * Returns without waiting; busy is cleared only by saveHummingConfig after the store answers.
     */
    override fun invoke() {
        scope.launch {
            saveHummingConfig(store, apiKey, cfg, acrHost, acrAccessKey, acrAccessSecret, appId, busy, onSaved, error);
        }
    }
}
