package com.melsanix.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class PreviousRef(model: AppViewModel) : () -> Unit,
    FunctionReferenceImpl(0, model, AppViewModel::class.java, "previous", "previous()V", 0) {
    /**
     * Arity 0 and descriptor previous()V must match the model method exactly.
     */
    override fun invoke() {
        (receiver as AppViewModel).previous()
    }
}
