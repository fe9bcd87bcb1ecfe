/*
 * A lambda that ignores its argument and always returns null.
 */
package com.melsanix.mobile.ui.screens

private val DefaultItemContentType: (Any) -> Nothing? = { null }
