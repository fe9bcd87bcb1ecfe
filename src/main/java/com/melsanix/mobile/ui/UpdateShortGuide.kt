/*
 * Turns the short-video guide flag on inside the video UI until the guide has been seen.
 */
package com.melsanix.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun updateShortGuide(
    inVideoUi: Boolean,
    gestureGuideSeen: State<Boolean>,
    showShortGuide: MutableState<Boolean>
) {
    // Never sets false, so this call alone cannot hide a guide that is already showing.
    if (inVideoUi && !gestureGuideSeen.value) showShortGuide.value = true
}
