/*
 * Renders the lazy-list row shown when there are no local playlists: a card whose tap starts
 * playlist creation, then a 20dp gap.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EmptyPlaylistsItem(private val createName: MutableState<String>, private val showCreate: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both MutableStates are shared with the caller, so writing them here is how this row asks
        // for the create flow.
        EmptyCreateCard(
            title = "还没有本地歌单", action = "",
            onClick = {
                createName.value = ""
                showCreate.value = true
            },
        )
        Spacer(Modifier.height(20.dp))
    }
}
