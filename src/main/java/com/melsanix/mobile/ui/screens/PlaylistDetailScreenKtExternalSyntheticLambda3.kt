package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.melsanix.mobile.ui.PlaylistDetailUiState

/**
 * Captures twenty-six values, including the playlist UI state and a Modifier, and passes them
 * positionally, so field order must match the target's parameters.
 */
class `PlaylistDetailScreenKt$$ExternalSyntheticLambda3`(
    @JvmField val `f$0`: PlaylistDetailUiState,
    @JvmField val `f$1`: Function0<*>,
    @JvmField val `f$2`: Function2<*, *, *>,
    @JvmField val `f$3`: Function0<*>,
    @JvmField val `f$4`: Function1<*, *>,
    @JvmField val `f$5`: Function1<*, *>,
    @JvmField val `f$6`: Function1<*, *>,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: Function1<*, *>,
    @JvmField val `f$14`: Function0<*>,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Boolean,
    @JvmField val `f$17`: Boolean,
    @JvmField val `f$18`: Boolean,
    @JvmField val `f$19`: Boolean,
    @JvmField val `f$20`: Boolean,
    @JvmField val `f$21`: Modifier,
    @JvmField val `f$22`: Int,
    @JvmField val `f$23`: Int,
    @JvmField val `f$24`: Int,
    @JvmField val `f$25`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Both arguments are cast with as, so passing anything other than a Composer and an Int
        // throws ClassCastException before the call.
        return PlaylistDetailScreenKt.`$r8$lambda$cLGMWzWmtIHzosUgK_M0UfgTl2M`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`,
            `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`,
            `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, composer as Composer, changed as Int
        )
    }
}
