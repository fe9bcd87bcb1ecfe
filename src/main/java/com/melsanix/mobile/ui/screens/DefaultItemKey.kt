/*
 * Ignores its argument and always yields a null key.
 */
package com.melsanix.mobile.ui.screens

private val DefaultItemKey: (Any) -> Any? = { null }
