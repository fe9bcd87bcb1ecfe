package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 风格反馈
 */
private class SetMusicStyleFeedbackRef(model: AppViewModel) : (Track, Int) -> Unit,
    FunctionReferenceImpl(2, model, AppViewModel::class.java, "setMusicStyleFeedback", "setMusicStyleFeedback(Lcom/melsanix/mobile/domain/Track;I)V", 0) {
    /**
     * Arity 2 matches both parameters; the Int is forwarded without any range check here.
     */
    override fun invoke(p1: Track, p2: Int) {
        (receiver as AppViewModel).setMusicStyleFeedback(p1, p2)
    }
}
