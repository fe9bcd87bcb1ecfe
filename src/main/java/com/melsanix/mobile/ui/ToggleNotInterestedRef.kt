/*
 * Forwards a nullable track, null included, to the view model's not-interested toggle.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

/**
 * 「对此不感兴趣」
 */
private class ToggleNotInterestedRef(private val model: AppViewModel) : (Track?) -> Unit {
    override fun invoke(p1: Track?) {
        model.toggleNotInterested(p1)
    }
}
