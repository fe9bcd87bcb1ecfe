package com.melsanix.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 切换音频/视频模式
 */
private class SetVideoModeRef(model: AppViewModel) : (Boolean) -> Unit,
    FunctionReferenceImpl(1, model, AppViewModel::class.java, "setVideoMode", "setVideoMode(Z)V", 0) {
    /**
     * Arity 1 above matches this single Boolean parameter.
     */
    override fun invoke(p1: Boolean) {
        (receiver as AppViewModel).setVideoMode(p1)
    }
}
