/*
 * Wraps the view model's for-you recommendation refresh as a no-argument function object.
 */
package com.melsanix.mobile.ui


/**
 * 刷新推荐
 */
private class RefreshForYouRecommendRef(private val model: AppViewModel) : () -> Unit {
    override fun invoke() {
        model.refreshForYouRecommend()
    }
}
