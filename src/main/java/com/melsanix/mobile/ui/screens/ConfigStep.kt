/*
 * Lists the four steps the configuration screens can show, beginning with Hub.
 */
package com.melsanix.mobile.ui.screens

internal enum class ConfigStep {
	Hub,
	Simple,
	Custom,
	Humming
}
