package com.melsanix.mobile.ui.liquid

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * [InsetDivider] — divisor levemente inset à esquerda.
 */
object InsetDivider {
    /**
     * Left insets are fixed dp values and must match their rows' content start.
     */
    @Composable fun text()   = GlassDivider(16.dp)   // antes do texto
    @Composable fun icon40() = GlassDivider(68.dp)   // abaixo do bloco de ícone 40px
    @Composable fun cover48() = GlassDivider(74.dp)  // alinhado aos covers de 48px
}
