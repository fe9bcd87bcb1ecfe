/*
 * Saves a simple profile for the selected provider, with the model chosen by strength. It then
 * clears busy and calls onSaved or records the error message.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.melsanix.mobile.ai.LlmConfigStore
import com.melsanix.mobile.ai.LlmStrength

internal suspend fun saveSimpleConfig(store: LlmConfigStore, strength: MutableState<LlmStrength>, normalModel: MutableState<String>, strongModel: MutableState<String>, providerId: MutableState<String>, apiKey: MutableState<String>, busy: MutableState<Boolean>, onSaved: () -> Unit, error: MutableState<String?>): Unit {
    // Any strength other than NORMAL takes strongModel.
    val model = if (strength.value == LlmStrength.NORMAL) normalModel.value else strongModel.value;
    val result = store.saveSimpleProfile(providerId.value, null, apiKey.value, strength.value, model);
    busy.value = false;
    if (result.isSuccess) { onSaved() };
    val exception = result.exceptionOrNull();
    if (exception != null) { error.value = exception.message };
}
