package com.melsanix.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class NextRef(model: AppViewModel) : () -> Unit,
    FunctionReferenceImpl(0, model, AppViewModel::class.java, "next", "next()V", 0) {
    /**
     * Receiver is the bound model; any other receiver type would throw ClassCastException.
     */
    override fun invoke() {
        (receiver as AppViewModel).next()
    }
}
