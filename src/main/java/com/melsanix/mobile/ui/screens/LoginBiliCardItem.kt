/*
 * Emits one lazy list item: a create-style card that invokes the login callback when acted on,
 * followed by a 20 dp gap.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoginBiliCardItem(
    private val onLoginBili: () -> Unit,
) {
    /**
     * The scope argument is never read; it only fits the item-content call shape.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Arguments are positional, so their meaning follows EmptyCreateCard's parameter order;
        // the callback is the third.
        EmptyCreateCard(
            "登录 B 站同步收藏",
            "",
            onLoginBili,
            Icons.Outlined.Folder,
            "去登录",
        )
        Spacer(Modifier.height(20.dp))
    }
}
