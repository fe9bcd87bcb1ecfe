/*
 * Keeps the humming recognition settings in a preferences DataStore and mirrors them into a
 * StateFlow. A collector started in the constructor copies every stored snapshot into state. save
 * writes all five fields in one edit and then sets state from the edited preferences directly, so
 * readers see the new values as soon as save returns, without waiting for the collector.
 */
package com.melsanix.mobile.ai

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private val Context.hummingConfigStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_humming_config")

/** Humming / clip recognition settings: the ACR host and its access key pair (appId and apiKey are kept as entered). */
data class HummingConfigState(
    val appId: String = "",
    val apiKey: String = "",
    val acrHost: String = "",
    val acrAccessKey: String = "",
    val acrAccessSecret: String = "",
) {
    // All three ACR fields must be non-blank, while appId and apiKey play no part, so a config
    // with only those two filled counts as unconfigured.
    val isConfigured: Boolean get() = acrHost.isNotBlank() && acrAccessKey.isNotBlank() && acrAccessSecret.isNotBlank()
}

class HummingConfigStore(private val context: Context) {
    /**
     * read and save both map these keys by position onto the five fields, in constructor order, so
     * the order of this list must match.
     */
    private val keys = listOf("app_id", "api_key", "acr_host", "acr_access_key", "acr_access_secret").map { stringPreferencesKey(it) }
    private val _state = MutableStateFlow(HummingConfigState())
    val state: StateFlow<HummingConfigState> = _state.asStateFlow()

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            context.hummingConfigStore.data.collect { _state.value = read(it) }
        }
    }

    suspend fun save(appId: String, apiKey: String, acrHost: String, acrAccessKey: String, acrAccessSecret: String): Result<Unit> = runCatching {
        // Only the host is checked, and only for spaces; a blank host is allowed, so saving five
        // empty strings clears the settings.
        require(acrHost.isBlank() || !acrHost.contains(' ')) { "ACR 地址不能含空格" }
        val prefs = context.hummingConfigStore.edit { p ->
            keys.zip(listOf(appId, apiKey, acrHost, acrAccessKey, acrAccessSecret)).forEach { (k, v) -> p[k] = v }
        }
        _state.value = read(prefs)
    }

    private fun read(p: Preferences): HummingConfigState {
        val v = keys.map { p[it].orEmpty() }
        return HummingConfigState(v[0], v[1], v[2], v[3], v[4])
    }
}
