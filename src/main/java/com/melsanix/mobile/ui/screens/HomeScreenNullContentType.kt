/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.melsanix.mobile.ui.screens

object HomeScreenNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
