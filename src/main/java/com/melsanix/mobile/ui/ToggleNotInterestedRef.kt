package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 「对此不感兴趣」
 */
private class ToggleNotInterestedRef(model: AppViewModel) : (Track?) -> Unit,
    FunctionReferenceImpl(
        1,
        model,
        AppViewModel::class.java,
        "toggleNotInterested",
        "toggleNotInterested(Lcom/melsanix/mobile/domain/Track;)V",
        0,
    ) {
    /**
     * Null is accepted and passed to the model unchanged; nullability is absent from the
     * descriptor.
     */
    override fun invoke(p1: Track?) {
        (receiver as AppViewModel).toggleNotInterested(p1)
    }
}
