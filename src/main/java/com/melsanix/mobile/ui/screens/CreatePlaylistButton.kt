/*
 * Renders a text button that sends the name from shared state to the create callback and then sets
 * the showCreate flag false.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreatePlaylistButton(
    private val onCreatePlaylist: (String) -> Unit,
    private val createName: MutableState<String>,
    private val showCreate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                onCreatePlaylist(createName.value.trim())
                showCreate.value = false
            },
        ) {
            Text("创建")
        }
    }
}
