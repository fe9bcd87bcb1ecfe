/*
 * Merges the humming form with the stored configuration before saving. Each of the five text
 * fields is trimmed, and a blank result falls back to the matching value in cfg, so an empty field
 * keeps the saved setting. It then clears busy and reports through onSaved or error.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsanix.mobile.ai.HummingConfigState
import com.melsanix.mobile.ai.HummingConfigStore

internal suspend fun saveHummingConfig(store: HummingConfigStore, apiKey: MutableState<String>, cfg: State<HummingConfigState>, acrHost: MutableState<String>, acrAccessKey: MutableState<String>, acrAccessSecret: MutableState<String>, appId: MutableState<String>, busy: MutableState<Boolean>, onSaved: () -> Unit, error: MutableState<String?>): Unit {
    val trimmedApiKey = apiKey.value.trim().toString();
    // For example, input of two spaces trims to empty and takes cfg.value.apiKey, while " k1 "
    // becomes "k1".
    val newApiKey = trimmedApiKey.ifBlank { cfg.value.apiKey };
    val trimmedAcrHost = acrHost.value.trim().toString();
    val newAcrHost = trimmedAcrHost.ifBlank { cfg.value.acrHost };
    val trimmedAcrAccessKey = acrAccessKey.value.trim().toString();
    val newAcrAccessKey = trimmedAcrAccessKey.ifBlank { cfg.value.acrAccessKey };
    val trimmedAcrAccessSecret = acrAccessSecret.value.trim().toString();
    val newAppId = appId.value.trim().ifBlank { cfg.value.appId };
    // The store takes appId first, then the API key, host, access key and secret; the secret falls
    // back inline like the others.
    val result = store.save(newAppId, newApiKey, newAcrHost, newAcrAccessKey, trimmedAcrAccessSecret.ifBlank { cfg.value.acrAccessSecret });
    busy.value = false;
    if (result.isSuccess) { onSaved() };
    val exception = result.exceptionOrNull();
    if (exception != null) { error.value = exception.message };
}
