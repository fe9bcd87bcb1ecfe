package com.melsanix.mobile.ui.screens

// Item key for the library list: no explicit key for any item.
object LibraryItemKey {
    /**
     * Always null, whatever item is passed; item is never read.
     */
    operator fun invoke(item: Any): Any? = null
}
