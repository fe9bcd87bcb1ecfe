/*
 * Stores every argument of one collectSheetContent21 call, so calling invoke reruns that call with
 * the same values. The three changed fields are stored and passed on together with the other
 * arguments.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.runtime.Composer
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.ui.BiliFavOption

class CollectSheetLambda21(
    val visible: Boolean,
    val list: List<Playlist>,
    val title: String,
    val enabled: Boolean,
    val expanded: Boolean,
    val subtitle: String,
    val onSelect: (String) -> Unit,
    val onToggle: (String) -> Unit,
    val onRemove: (String) -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val selected: Boolean,
    val onBack: () -> Unit,
    val onItemSelect: (BiliFavOption) -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The stored values go first, in the order collectSheetContent21 declares them, and the
     * composer and changedFlags given here go last. Two fields of the same type in the wrong order
     * would still compile.
     */
    override fun invoke(composer: Composer?, changedFlags: Int) = collectSheetContent21(
        visible, list, title, enabled, expanded, subtitle, onSelect, onToggle,
        onRemove, onConfirm, onCancel, selected, onBack, onItemSelect,
        changed, changed1, changed2, composer, changedFlags
    )
}
