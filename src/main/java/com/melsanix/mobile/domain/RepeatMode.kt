/*
 * Lists three repeat modes: OFF, ONE and ALL.
 */
package com.melsanix.mobile.domain

enum class RepeatMode { OFF, ONE, ALL }
