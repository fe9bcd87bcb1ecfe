package com.melsanix.mobile.ui

import com.melsanix.mobile.data.AudioQuality

/**
 * Adapts setAudioQuality to (AudioQuality) -> Unit; the chosen quality is forwarded unchanged.
 */
private class SetQualityAction(
    private val vm: AppViewModel,
) : Function1<AudioQuality, Unit> {
    override fun invoke(quality: AudioQuality) = vm.setAudioQuality(quality)
}
