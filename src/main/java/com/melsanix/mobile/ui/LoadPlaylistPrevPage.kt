package com.melsanix.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppViewModel.loadPlaylistPrevPage. A receiver of another type makes invoke
 * throw ClassCastException.
 */
internal class LoadPlaylistPrevPage(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "loadPlaylistPrevPage", "loadPlaylistPrevPage()V", 0), Function0<Unit> {
    override operator fun invoke() {
        invoke_2()
    }

    fun invoke_2() {
        (this.receiver as AppViewModel).loadPlaylistPrevPage()
    }
}
