package com.melsanix.mobile.ui.navigation

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.R

/** The five root tabs; Recommend is the raised center tab that holds the player. */
enum class RootTab(val route: String, private val labelRes: Int?, private val fallbackLabel: String) {
    Home("home", R.string.nav_home, "首页"),
    Search("search", R.string.nav_search, "搜索"),
    Recommend("recommend", R.string.now_playing, "正在播放"),
    Library("library", null, "音乐库"),
    Me("me", R.string.nav_me, "我的"),
    ;

    val label: String
        get() = labelRes?.let { MelsanixApp.instance.getString(it) } ?: fallbackLabel

    companion object {
        val routes: Set<String> = entries.map { it.route }.toSet()
    }
}
