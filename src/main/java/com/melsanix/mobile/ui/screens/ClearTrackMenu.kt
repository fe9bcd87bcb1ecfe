/*
 * Zero-argument callback that clears the shared track-menu id to null when invoked.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableState

private class ClearTrackMenu(
    private val trackMenuId: MutableState<String?>,
) : kotlin.Function0<kotlin.Unit> {
  override fun invoke(): kotlin.Unit {
    trackMenuId.value = null
  }
}
