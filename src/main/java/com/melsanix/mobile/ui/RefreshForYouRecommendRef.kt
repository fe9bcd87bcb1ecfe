package com.melsanix.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 刷新推荐
 */
private class RefreshForYouRecommendRef(model: AppViewModel) : () -> Unit,
    FunctionReferenceImpl(0, model, AppViewModel::class.java, "refreshForYouRecommend", "refreshForYouRecommend()V", 0) {
    /**
     * Forwards to the model bound at construction, cast back from the receiver.
     */
    override fun invoke() {
        (receiver as AppViewModel).refreshForYouRecommend()
    }
}
