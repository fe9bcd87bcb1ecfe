package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composer
import com.melsanix.mobile.domain.Track

/**
 * Holds fifteen captured values and passes them, in field order, to one static function on each
 * call, so field order must match that function's parameters.
 */
class `PlaylistDetailScreenKt$$ExternalSyntheticLambda15`(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Track,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The casts throw ClassCastException unless a Composer and an Int are passed.
        return PlaylistDetailScreenKt.`$r8$lambda$he1soTdqBTFxzjOXV5_3KMz7kz8`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`,
            `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, composer as Composer, changed as Int
        )
    }
}
