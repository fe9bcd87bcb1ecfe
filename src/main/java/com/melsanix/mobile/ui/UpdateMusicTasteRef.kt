package com.melsanix.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 更新音乐风格偏好
 */
private class UpdateMusicTasteRef(model: AppViewModel) : (Set<String>) -> Unit,
    FunctionReferenceImpl(1, model, AppViewModel::class.java, "updateMusicTaste", "updateMusicTaste(Ljava/util/Set;)V", 0) {
    /**
     * The set is forwarded unchanged; the descriptor erases it to java.util.Set.
     */
    override fun invoke(p1: Set<String>) {
        (receiver as AppViewModel).updateMusicTaste(p1)
    }
}
