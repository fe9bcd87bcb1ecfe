/*
 * Ends a lifecycle observation: when the disposable effect leaves composition, dispose removes
 * observer from the owner's current lifecycle.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class UpdateScreenLifecycleDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  public override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
