/*
 * Adapts setRecommendSegment into a one-argument function object, forwarding the segment unchanged
 * to the view model.
 */
package com.melsanix.mobile.ui

private class SetRecommendSegmentRef(private val vm: AppViewModel) : Function1<RecommendSegment, Unit> {
    override fun invoke(segment: RecommendSegment) {
        vm.setRecommendSegment(segment)
    }
}
