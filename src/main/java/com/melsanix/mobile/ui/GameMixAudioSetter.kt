/*
 * Forwards each Boolean it receives to the view model's setGameMixAudio, as a function object.
 */
package com.melsanix.mobile.ui

private class GameMixAudioSetter(private val model: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = model.setGameMixAudio(value)
}
