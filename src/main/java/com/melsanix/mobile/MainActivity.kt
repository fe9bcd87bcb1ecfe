package com.melsanix.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.melsanix.mobile.ui.MelsanixRoot
import com.melsanix.mobile.ui.theme.MelsanixTheme

/** The launcher activity: the themed root. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MelsanixTheme {
                MelsanixRoot()
            }
        }
    }
}
