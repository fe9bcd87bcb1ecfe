/*
 * Forwards a set of taste strings to the view model unchanged.
 */
package com.melsanix.mobile.ui


/**
 * 更新音乐风格偏好
 */
private class UpdateMusicTasteRef(private val model: AppViewModel) : (Set<String>) -> Unit {
    override fun invoke(p1: Set<String>) {
        model.updateMusicTaste(p1)
    }
}
