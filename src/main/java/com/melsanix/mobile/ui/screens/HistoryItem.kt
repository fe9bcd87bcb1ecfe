/*
 * Renders one chat session summary as a bordered card showing its title, preview, formatted update
 * time and a delete label. Tapping the card passes the summary to onOpen, and tapping the delete
 * label passes it to onDelete. The card whose id equals currentId gets a thicker border in the
 * primary color.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ai.AiChatSessionSummary
import java.text.SimpleDateFormat
import java.util.Date

@Composable// 单条会话卡片
internal fun HistoryItem(
    scope: LazyItemScope,
    index: Int,
    items: List<AiChatSessionSummary>,
    currentId: String?,
    onOpen: (AiChatSessionSummary) -> Unit,
    fmt: SimpleDateFormat,
    onDelete: (AiChatSessionSummary) -> Unit
) {
    // index must lie within items, or this lookup throws.
    val it = items[index]
    // Chooses the highlight: a 2dp primary border when current, otherwise a 1dp outlineVariant
    // border.
    val isCurrent = it.id == currentId
    // Padding comes last in the chain, so the border and the click area both enclose it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                if (isCurrent) 2.dp else 1.dp,
                if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                RoundedCornerShape(2.dp)
            )
            .clickable { onOpen(it) }
            .padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // The title is cut to one line with an ellipsis, and the preview below may take two.
        Text(
            it.title,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            it.preview,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // updatedAt is read as epoch milliseconds, and the shared fmt sets the pattern and
            // time zone.
            Text(
                fmt.format(Date(it.updatedAt)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // This label has its own clickable inside the card's, so a tap here calls onDelete
            // rather than onOpen.
            Text(
                "删除",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.clickable { onDelete(it) },
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
