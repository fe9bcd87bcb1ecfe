/*
 * Exposes the view model's style feedback as a (Track, Int) function, passing both arguments
 * through unchanged.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

/**
 * 风格反馈
 */
private class SetMusicStyleFeedbackRef(private val model: AppViewModel) : (Track, Int) -> Unit {
    override fun invoke(p1: Track, p2: Int) {
        model.setMusicStyleFeedback(p1, p2)
    }
}
