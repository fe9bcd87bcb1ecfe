/*
 * Builds capabilities from the three toggles and saves a custom profile from the current form
 * values. It then clears busy and either calls onSaved or writes the failure message into error.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.melsanix.mobile.ai.LlmCapabilities
import com.melsanix.mobile.ai.LlmConfigStore
import com.melsanix.mobile.ai.LlmProtocol

internal suspend fun saveCustomConfig(store: LlmConfigStore, customName: MutableState<String>, customProtocol: MutableState<LlmProtocol>, customBase: MutableState<String>, customModel: MutableState<String>, apiKey: MutableState<String>, capVision: MutableState<Boolean>, capAudio: MutableState<Boolean>, capVideo: MutableState<Boolean>, busy: MutableState<Boolean>, onSaved: () -> Unit, error: MutableState<String?>): Unit {
    // First and last capability flags keep their defaults.
    val capabilities = LlmCapabilities(vision = capVision.value, audio = capAudio.value, video = capVideo.value);
    val result = store.saveCustomProfile(customName.value, customProtocol.value, customBase.value, customModel.value, apiKey.value, capabilities);
    // Busy is reset on both outcomes, before onSaved runs.
    busy.value = false;
    if (result.isSuccess) { onSaved() };
    val exception = result.exceptionOrNull();
    // A failure whose exception carries no message sets error to null.
    if (exception != null) { error.value = exception.message };
}
