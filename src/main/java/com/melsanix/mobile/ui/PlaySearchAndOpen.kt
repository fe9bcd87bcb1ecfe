/*
 * Adapts playSearchAndOpen to a Track callback: the model, liquid flag and navigation controller
 * are fixed at construction, and each invocation supplies only the track.
 */
package com.melsanix.mobile.ui

import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.Track

internal class PlaySearchAndOpen(
    private val model: AppViewModel,
    private val liquid: Boolean,
    private val controller: NavHostController,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        playSearchAndOpen(model, liquid, controller, track)
    }
}
