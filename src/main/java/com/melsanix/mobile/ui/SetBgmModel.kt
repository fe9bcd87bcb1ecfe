/*
 * Saves the chosen BGM profile, then reads it back from the store's state to update the BGM label
 * and show a toast.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp
import kotlinx.coroutines.flow.update

/** Persists the dedicated BGM AI profile and refreshes the visible BGM state. */
internal class SetBgmModel(
  private val profileId: String,
  private val model: AppViewModel,
) {
  suspend fun run() {
    MelsanixApp.instance.llmConfigStore.setBgmProfile(profileId)
    val cfg = MelsanixApp.instance.llmConfigStore.state.value
    val prof = cfg.bgmProfile
    // For example, name A and model m1 give "A · m1"; with no profile the label is empty.
    val name = if (prof != null) "${prof.name} · ${prof.modelId}" else ""
    model._bgm.update { it.copy(modelName = name) }
    model._toast.value = if (prof != null) "BGM 模型：${prof.name}" else "已切换模型"
  }
}
