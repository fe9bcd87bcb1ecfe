/*
 * Draws a floating glass bar with five tabs. A fixed list pairs each RootTab with an outlined
 * icon, a filled icon and a label, and lays the entries out evenly inside a rounded GlassSurface.
 * The bar keeps no selection state of its own: a tab counts as selected only when currentRoute
 * equals its route, so a null or unmatched route leaves every tab outlined. Tapping a tab, even
 * the selected one, only passes its RootTab to onSelect.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Album
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.navigation.RootTab
import com.melsanix.mobile.ui.theme.LiquidChromeMetrics
import com.melsanix.mobile.ui.theme.LiquidType
import com.melsanix.mobile.ui.theme.iosClickable
import com.melsanix.mobile.ui.theme.liquidTokens

/**
 * Holds one tab's outlined icon for the unselected state, its filled icon for the selected state,
 * and the label shown under the icon.
 */
private data class LiquidTab(
    val tab: RootTab,
    val outlined: ImageVector,
    val filled: ImageVector,
    val label: String,
)

/** The Canvas theme's floating glass tab bar, standing for the line-sketch bar the root hides there. */
@Composable
internal fun LiquidTabBar(currentRoute: String?, onSelect: (RootTab) -> Unit, modifier: Modifier = Modifier) {
    /**
     * The list order is the left-to-right order on screen. The list is rebuilt on every
     * recomposition.
     */
    val tabs = listOf(
        LiquidTab(RootTab.Home, Icons.Outlined.Home, Icons.Filled.Home, RootTab.Home.label),
        LiquidTab(RootTab.Search, Icons.Outlined.Search, Icons.Filled.Search, RootTab.Search.label),
        LiquidTab(RootTab.Recommend, Icons.Outlined.Album, Icons.Filled.Album, RootTab.Recommend.label),
        LiquidTab(RootTab.Library, Icons.Outlined.LibraryMusic, Icons.Filled.LibraryMusic, RootTab.Library.label),
        LiquidTab(RootTab.Me, Icons.Outlined.Person, Icons.Filled.Person, RootTab.Me.label),
    )
    val accent = liquidTokens().accent
    /**
     * The 16dp horizontal inset and the bottom margin are applied before fillMaxWidth, so the bar
     * fills the width left after the insets.
     */
    GlassSurface(modifier.padding(horizontal = 16.dp).padding(bottom = LiquidChromeMetrics.tabBarMargin).fillMaxWidth().height(LiquidChromeMetrics.tabBar), RoundedCornerShape(32.dp)) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            for (t in tabs) {
                // This is a plain string equality check, so a route with arguments or any other
                // suffix does not match.
                val selected = currentRoute == t.tab.route
                val tint = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant
                // The padding comes after the click modifier, so the 6dp ring around the icon and
                // label is also tappable.
                Column(Modifier.iosClickable(0.9f) { onSelect(t.tab) }.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The label also serves as the icon's content description.
                    Icon(if (selected) t.filled else t.outlined, t.label, tint = tint)
                    Text(t.label, color = tint, style = LiquidType.caption)
                }
            }
        }
    }
}
