/*
 * Renders the account and sync section inside a lazy list item: a section title, an 8 dp gap, then
 * a full-width frame with no inner padding that wraps MeScreenBiliLogin, passing the session and
 * login callback through unchanged.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.AuthSession
import com.melsanix.mobile.ui.components.LineFrame
import com.melsanix.mobile.ui.components.SectionTitle

class MeScreenAccountItem(
    val bili: AuthSession,
    val onOpenBiliLogin: () -> Unit,
) {
    @Composable
    internal fun LazyItemScope.Content() {
        SectionTitle(title = "账号与同步")
        Spacer(Modifier.height(8.dp))
        LineFrame(Modifier.fillMaxWidth(), contentPadding = 0.dp) {
            MeScreenBiliLogin(
                bili = bili,
                onOpenBiliLogin = onOpenBiliLogin,
            )
        }
    }
}
