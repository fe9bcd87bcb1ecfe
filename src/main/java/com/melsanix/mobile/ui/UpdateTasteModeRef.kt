/*
 * Function object that passes the chosen TasteMode straight to the view model's updateTasteMode.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.TasteMode

/**
 * 切换口味模式
 */
private class UpdateTasteModeRef(private val model: AppViewModel) : (TasteMode) -> Unit {
    override fun invoke(p1: TasteMode) {
        model.updateTasteMode(p1)
    }
}
