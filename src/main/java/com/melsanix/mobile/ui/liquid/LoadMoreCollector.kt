/*
 * Runs onLoadMore once per emission, ignoring the emitted value; any filtering must happen
 * upstream.
 */
package com.melsanix.mobile.ui.liquid

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val onLoadMore: () -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onLoadMore()
    }
}
