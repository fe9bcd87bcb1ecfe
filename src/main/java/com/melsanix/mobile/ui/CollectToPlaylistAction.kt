/*
 * Adapts collectToPlaylist to (String) -> Unit; the string is forwarded unchanged.
 */
package com.melsanix.mobile.ui

private class CollectToPlaylistAction(
    private val vm: AppViewModel,
) : Function1<String, Unit> {
    override fun invoke(p1: String) = vm.collectToPlaylist(p1)
}
