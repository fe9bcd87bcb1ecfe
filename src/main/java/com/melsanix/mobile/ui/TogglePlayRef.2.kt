package com.melsanix.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 播放/暂停
 */
private class TogglePlayRef(model: AppViewModel) : () -> Unit,
    FunctionReferenceImpl(0, model, AppViewModel::class.java, "togglePlay", "togglePlay()V", 0) {
    /**
     * Arity 0 means no arguments; the model decides whether to play or pause.
     */
    override fun invoke() {
        (receiver as AppViewModel).togglePlay()
    }
}
