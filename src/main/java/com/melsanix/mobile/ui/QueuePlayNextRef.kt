/*
 * A one-argument function object that passes each Track to AppViewModel.queuePlayNext.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

private class QueuePlayNextRef(
    private val viewModel: AppViewModel,
) : (Track) -> Unit {
    override fun invoke(track: Track) = viewModel.queuePlayNext(track)
}
