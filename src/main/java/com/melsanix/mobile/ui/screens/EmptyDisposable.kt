/*
 * Supplies a DisposableEffectResult whose dispose does nothing, for effects with no cleanup.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/** FullscreenVideoScreen 中无需清理的 DisposableEffectResult。 */
class EmptyDisposable : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {}
}
