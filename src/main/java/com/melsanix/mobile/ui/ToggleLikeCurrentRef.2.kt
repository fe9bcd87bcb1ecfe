package com.melsanix.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleLikeCurrentRef(model: AppViewModel) : () -> Unit,
    FunctionReferenceImpl(0, model, AppViewModel::class.java, "toggleLikeCurrent", "toggleLikeCurrent()V", 0) {
    /**
     * No argument is passed; which track is affected is up to the model.
     */
    override fun invoke() {
        (receiver as AppViewModel).toggleLikeCurrent()
    }
}
