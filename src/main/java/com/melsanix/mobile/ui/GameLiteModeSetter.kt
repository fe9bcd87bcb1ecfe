/*
 * Forwards each Boolean it receives to the view model's setGameLiteMode, as a function object.
 */
package com.melsanix.mobile.ui

private class GameLiteModeSetter(private val model: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = model.setGameLiteMode(value)
}
