/*
 * Lays out the playlist import sheet inside SheetFrame. It holds an input field, a progress bar
 * with status while matching, an optional message, up to five unmatched titles, and parse,
 * continue and close buttons. Every value comes from ImportPlaylistUiState and every action is a
 * callback, so parsing and matching run elsewhere.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.ImportPlaylistUiState

/** Imports an outside playlist: paste, parse, match on Bilibili with progress, save as a local playlist. */
@Composable
fun ImportPlaylistSheet(
    state: ImportPlaylistUiState,
    onDismiss: () -> Unit,
    onInputChange: (String) -> Unit,
    onParse: () -> Unit,
    onCommit: () -> Unit,
) {
    SheetFrame(onDismiss) {
        Text("导入歌单", style = MaterialTheme.typography.titleMedium)
        // The input is locked while busy, so the text cannot change mid-match.
        OutlinedTextField(
            state.input,
            onInputChange,
            Modifier.fillMaxWidth().heightIn(min = 96.dp, max = 200.dp).padding(vertical = 8.dp),
            placeholder = { Text("粘贴网易云/QQ/酷狗/酷我歌单链接，或每行「歌名 - 歌手」") },
            enabled = !state.busy,
        )
        // Shown only when total is above 0, which also keeps the division below from dividing by
        // zero. For example, done 3 of total 12 gives 0.25.
        if (state.total > 0) {
            LinearProgressIndicator(progress = { state.done.toFloat() / state.total }, modifier = Modifier.fillMaxWidth())
            // While busy this shows done/total and the current item. Otherwise it shows the parsed
            // name, empty when nothing was parsed, and the matched count.
            Text(
                if (state.busy) "正在匹配 ${state.done}/${state.total}：${state.current}" else "${state.parsed?.name.orEmpty()} · 匹配 ${state.matched.size} 首",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        state.message?.let { Text(it, Modifier.padding(vertical = 4.dp)) }
        if (state.missing.isNotEmpty()) {
            // Only the first 5 unmatched titles are listed.
            Text("未匹配：" + state.missing.take(5).joinToString("、") { it.title }, style = MaterialTheme.typography.bodySmall)
        }
        Row {
            TextButton(onClick = onParse, enabled = !state.busy && state.input.isNotBlank()) { Text("解析并匹配") }
            // The continue button appears only when matching is paused.
            if (state.paused) TextButton(onClick = onCommit, enabled = !state.busy) { Text("继续匹配") }
            // The label reads as finished only when a playlist was saved and matching is not
            // paused. Both labels call onDismiss.
            TextButton(onClick = onDismiss) { Text(if (state.savedPlaylistId != null && !state.paused) "完成" else "关闭") }
        }
    }
}
