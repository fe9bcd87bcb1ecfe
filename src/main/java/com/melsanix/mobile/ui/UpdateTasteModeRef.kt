package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.TasteMode
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 切换口味模式
 */
private class UpdateTasteModeRef(model: AppViewModel) : (TasteMode) -> Unit,
    FunctionReferenceImpl(1, model, AppViewModel::class.java, "updateTasteMode", "updateTasteMode(Lcom/melsanix/mobile/domain/TasteMode;)V", 0) {
    /**
     * If updateTasteMode's signature changes, the arity and descriptor above must change with it.
     */
    override fun invoke(p1: TasteMode) {
        (receiver as AppViewModel).updateTasteMode(p1)
    }
}
