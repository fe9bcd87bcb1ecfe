package com.melsanix.mobile

import android.app.Application
import com.melsanix.mobile.data.Diagnostics
import com.melsanix.mobile.data.ThemePrefs

/** The Application: installs the crash diagnostics and holds the stores and clients the app reads. */
class MelsanixApp : Application() {

    val themePrefs by lazy { ThemePrefs(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Diagnostics.install(this)
    }

    companion object {
        lateinit var instance: MelsanixApp
            private set
    }
}
