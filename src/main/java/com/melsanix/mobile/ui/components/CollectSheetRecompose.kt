package com.melsanix.mobile.ui.components

import androidx.compose.runtime.Composer
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.BiliFavOption
import com.melsanix.mobile.ui.CollectTab

/**
 * Holds every argument of one restartCollectSheet call so it can be run again with the same
 * values. Each field mirrors one parameter.
 */
class CollectSheetRecompose(
    val track: Track,
    val list: List<Playlist>,
    val tab: CollectTab,
    val onTabSelect: (CollectTab) -> Unit,
    val onDismiss: () -> Unit,
    val onAddFolder: (String) -> Unit,
    val onRemove: (Track) -> Unit,
    val onRename: (Playlist) -> Unit,
    val onAddToPlaylist: (String) -> Unit,
    val enabled: Boolean,
    val playlists: List<Playlist>,
    val title: String,
    val checked: Boolean,
    val onSelect: (String) -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val onBack: () -> Unit,
    val onItemSelect: (BiliFavOption) -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Order must match restartCollectSheet's parameters exactly. Swapping two fields of the same
     * type would still compile.
     */
    override fun invoke(composer: Composer?, changedFlags: Int) = restartCollectSheet(
        track, list, tab, onTabSelect, onDismiss, onAddFolder, onRemove, onRename,
        onAddToPlaylist, enabled, playlists, title, checked, onSelect, onConfirm,
        onCancel, onBack, onItemSelect, changed, changed1, changed2, changed3,
        composer, changedFlags
    )
}
