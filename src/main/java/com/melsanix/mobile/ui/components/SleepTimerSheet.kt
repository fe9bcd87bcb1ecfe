package com.melsanix.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** The minute choices of the sleep timer; any other value is a custom one. */
internal val SLEEP_PRESETS = listOf(15, 30, 45, 60, 90)

/** 定时关闭：预设分钟、自定义分钟（记住上次的值）、剩余时间与取消。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SleepTimerSheet(
    selectedMinutes: Int?,
    remainingLabel: String?,
    customMinutes: Int?,
    onStart: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    var custom by remember(customMinutes) { mutableStateOf(customMinutes?.toString().orEmpty()) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 12.dp).padding(bottom = 24.dp)) {
            Text("定时关闭", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(8.dp))
            if (remainingLabel != null) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text("剩余 $remainingLabel", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    TextButton(onClick = { onStart(0); onDismiss() }) { Text("取消定时") }
                }
            }
            SLEEP_PRESETS.forEach { m ->
                Row(
                    Modifier.fillMaxWidth().clickable { onStart(m); onDismiss() },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = m == selectedMinutes, onClick = null, modifier = Modifier.padding(12.dp))
                    Text("$m 分钟", style = MaterialTheme.typography.bodyLarge)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp)) {
                OutlinedTextField(
                    value = custom,
                    onValueChange = { v -> custom = v.filter { it.isDigit() }.take(3) },
                    label = { Text("自定义分钟") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                TextButton(
                    onClick = { custom.toIntOrNull()?.takeIf { it > 0 }?.let { onStart(it); onDismiss() } },
                ) { Text("开始") }
            }
        }
    }
}
