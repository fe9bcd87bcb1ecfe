/*
 * Forwards each chosen SoundFx to the view model's setSoundFx, as a function object.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.SoundFx

private class SoundFxSetter(private val model: AppViewModel) : (SoundFx) -> Unit {
    override fun invoke(value: SoundFx) = model.setSoundFx(value)
}
