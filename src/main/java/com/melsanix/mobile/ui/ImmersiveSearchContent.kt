/*
 * Shows a full-screen search view, with a back header above a SearchScreen that is driven by the
 * view model's search state. The caller owns the immersiveSearchOpen flag, and this view closes
 * itself by setting that flag to false. Picking a result starts playback first and then closes the
 * view.
 */
package com.melsanix.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.ui.screens.SearchScreen

@Composable
internal fun ImmersiveSearchContent(
    model: AppViewModel,
    immersiveSearchOpen: MutableState<Boolean>,
    search: State<SearchUiState>,
) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This only clears the caller's flag, and the caller decides what to show once it
            // changes.
            IconButton(onClick = { immersiveSearchOpen.value = false }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text("搜索视频", style = MaterialTheme.typography.titleMedium)
        }
        // Reading search.value here means any change in search state recomposes this screen. The
        // weight lets the results take the height left under the header.
        SearchScreen(
            state = search.value,
            onQueryChange = model::onSearchQueryChange,
            onSearch = model::submitSearch,
            onSuggestionClick = model::applySearchSuggestion,
            onPick = { track ->
                model.playSearchTrackFromImmersiveVideo(track)
                immersiveSearchOpen.value = false
            },
            onCollect = { model.openCollectSheet(it) },
            onLoadMore = model::loadMoreSearch,
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),
        )
    }
}
