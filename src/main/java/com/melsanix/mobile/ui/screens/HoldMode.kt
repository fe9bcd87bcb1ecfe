package com.melsanix.mobile.ui.screens

/** 长按模式：倍速或快退。 */
internal enum class HoldMode { SPEED, REWIND }
