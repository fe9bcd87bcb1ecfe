package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ai.HummingConfigStore
import com.melsanix.mobile.ai.LlmConfigStore
import com.melsanix.mobile.ai.LlmProtocol
import com.melsanix.mobile.ai.LlmStrength
import kotlinx.coroutines.launch

/** AI 设置: the saved model profiles (hub), quick setup by provider, a custom endpoint, and humming recognition. */
@Composable
fun AiConfigScreen(
    configStore: LlmConfigStore,
    hummingStore: HummingConfigStore,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onBgmProfile: (String) -> Unit,
) {
    val step = remember { mutableStateOf(ConfigStep.Hub) }
    val cfg = configStore.state.collectAsState()
    val humming = hummingStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val apiKey = remember { mutableStateOf("") }
    val providerId = remember { mutableStateOf(LlmConfigStore.PROVIDERS.first().id) }
    val strength = remember { mutableStateOf(LlmStrength.NORMAL) }
    val normalModel = remember { mutableStateOf("") }
    val strongModel = remember { mutableStateOf("") }
    val customName = remember { mutableStateOf("") }
    val customProtocol = remember { mutableStateOf(LlmProtocol.OPENAI) }
    val customBase = remember { mutableStateOf("") }
    val customModel = remember { mutableStateOf("") }
    val capVision = remember { mutableStateOf(false) }
    val capAudio = remember { mutableStateOf(false) }
    val capVideo = remember { mutableStateOf(false) }
    val appId = remember { mutableStateOf("") }
    val hummingKey = remember { mutableStateOf("") }
    val acrHost = remember { mutableStateOf("") }
    val acrAccessKey = remember { mutableStateOf("") }
    val acrAccessSecret = remember { mutableStateOf("") }
    val onSaved = { step.value = ConfigStep.Hub; error.value = null }
    val go = { s: ConfigStep -> step.value = s; error.value = null; apiKey.value = "" }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { if (step.value == ConfigStep.Hub) onBack() else go(ConfigStep.Hub) }) { Text("返回") }
            val title = when (step.value) {
                ConfigStep.Hub -> "AI 设置"
                ConfigStep.Simple -> "快速配置"
                ConfigStep.Custom -> "自定义接口"
                ConfigStep.Humming -> "哼唱识别"
            }
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("完成") }
        }
        when (step.value) {
            ConfigStep.Hub -> {
                val state = cfg.value
                if (state.profiles.isEmpty()) Text("还没有模型配置", color = MaterialTheme.colorScheme.onSurfaceVariant)
                state.profiles.forEach { p ->
                    Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(2.dp)).padding(12.dp)) {
                        val marks = listOfNotNull("当前".takeIf { p.id == state.activeProfile?.id }, "BGM".takeIf { p.id == state.bgmProfile?.id })
                        Text(p.name + marks.joinToString("") { " · $it" }, style = MaterialTheme.typography.bodyLarge)
                        Text("${p.protocol.label} · ${p.modelId}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Row {
                            TextButton(onClick = { onBgmProfile(p.id) }) { Text("用于 BGM 识别") }
                            TextButton(onClick = { scope.launch { deleteProfileFromHub(configStore, p) } }) { Text("删除", color = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
                HubEntry("快速配置", "选服务商，填 API Key") { go(ConfigStep.Simple) }
                HubEntry("自定义接口", "OpenAI 兼容或 Anthropic 接口") { go(ConfigStep.Custom) }
                HubEntry("哼唱识别", if (humming.value.isConfigured) "已配置" else "未配置") { go(ConfigStep.Humming) }
            }
            ConfigStep.Simple -> {
                Text("服务商", style = MaterialTheme.typography.labelLarge)
                LlmConfigStore.PROVIDERS.forEach { p ->
                    FilterChip(selected = providerId.value == p.id, onClick = { providerId.value = p.id }, label = { Text(p.name) })
                }
                Row {
                    LlmStrength.entries.forEach { s ->
                        FilterChip(selected = strength.value == s, onClick = { strength.value = s }, label = { Text(s.label) })
                    }
                }
                val provider = LlmConfigStore.PROVIDERS.first { it.id == providerId.value }
                if (strength.value == LlmStrength.NORMAL) ConfigField("模型（可选）", normalModel, provider.normalModel)
                else ConfigField("模型（可选）", strongModel, provider.strongModel)
                ConfigField("API Key", apiKey)
                SaveButton(busy) { scope.launch { saveSimpleConfig(configStore, strength, normalModel, strongModel, providerId, apiKey, busy, onSaved, error) } }
            }
            ConfigStep.Custom -> {
                ConfigField("名称", customName)
                Row {
                    LlmProtocol.entries.forEach { p ->
                        FilterChip(selected = customProtocol.value == p, onClick = { customProtocol.value = p }, label = { Text(p.label) })
                    }
                }
                ConfigField("接口地址", customBase, "https://api.example.com/v1")
                ConfigField("模型", customModel)
                ConfigField("API Key", apiKey)
                listOf("识图" to capVision, "听音频" to capAudio, "看视频" to capVideo).forEach { (label, cap) ->
                    // The label toggles too: one toggleable row.
                    Row(Modifier.toggleable(cap.value, role = Role.Checkbox) { cap.value = it }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = cap.value, onCheckedChange = null)
                        Text(label)
                    }
                }
                SaveButton(busy, SaveCustomConfigAction(scope, customName, customProtocol, configStore, customBase, customModel, apiKey, capVision, capAudio, capVideo, busy, error, onSaved))
            }
            ConfigStep.Humming -> {
                Text("识曲用 ACR 接口；留空的项不会改动。", style = MaterialTheme.typography.bodySmall)
                ConfigField("App ID", appId, humming.value.appId)
                ConfigField("API Key", hummingKey, mask(humming.value.apiKey))
                ConfigField("ACR 地址", acrHost, humming.value.acrHost)
                ConfigField("Access Key", acrAccessKey, mask(humming.value.acrAccessKey))
                ConfigField("Access Secret", acrAccessSecret, mask(humming.value.acrAccessSecret))
                SaveButton(busy, SaveHummingConfigAction(scope, hummingKey, acrHost, hummingStore, acrAccessKey, humming, acrAccessSecret, appId, busy, error, onSaved))
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

private fun mask(value: String) = if (value.length <= 4) value else value.take(2) + "***" + value.takeLast(2)

@Composable
private fun HubEntry(title: String, summary: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(2.dp)).clickable(onClick = onClick).padding(12.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun ConfigField(label: String, value: MutableState<String>, placeholder: String = "") {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The save functions clear busy themselves when they finish. */
@Composable
private fun SaveButton(busy: MutableState<Boolean>, save: () -> Unit) {
    TextButton(onClick = { busy.value = true; save() }, enabled = !busy.value) { Text(if (busy.value) "保存中…" else "保存") }
}
