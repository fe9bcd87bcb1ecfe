/*
 * A key function that returns null for any item and ignores its argument.
 */
package com.melsanix.mobile.ui.screens

object NullItemKey : Function1<Any, Nothing?> {
    public override fun invoke(it: Any): Nothing? = null
}
