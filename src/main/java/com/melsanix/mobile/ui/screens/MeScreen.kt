/*
 * Builds the "me" tab as one scrolling LazyColumn of cards. The cards are a Bilibili account
 * header, listening stats, music-source shortcuts, the fallback-source and theme dropdowns, the
 * update check, navigation rows and a footer. Data comes in only through MeUiState, and user
 * choices go out through the callback parameters. The screen itself keeps only short-lived UI
 * state: dropdown open flags, close timestamps and tap counters. When the screen enters
 * composition, and again whenever appVersion changes, an effect asks AppUpdate for the latest
 * release and rewrites the update row's subtitle and dot. Rows are built from the helpers defined
 * below, mainly MeNavRow, ActionCell, StatCell and MeAvatar.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.MultipleStop
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QueueMusic
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.LibraryAdd
import androidx.compose.material.icons.outlined.Storage
import com.melsanix.mobile.domain.AuthSession
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.ui.MeUiState
import com.melsanix.mobile.ui.components.LineFrame
import com.melsanix.mobile.ui.components.MelsanixImageLoader
import com.melsanix.mobile.ui.components.normalizeCoverUrl
import com.melsanix.mobile.ui.theme.appearanceTokens

/**
 * Stateless about its data: every value shown is read from state, and the callbacks are only
 * invoked, never stored. Most callbacks default to no-ops, so a caller can pass just state and
 * onOpenBiliLogin.
 */
@Composable
fun MeScreen(
    state: MeUiState,
    onOpenBiliLogin: () -> Unit,
    onBiliLogout: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
    onSourceSelected: (String) -> Unit = {},
    onFallbackSourceSelected: (String) -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onThemeSelected: (String) -> Unit = {},
    onItemClick: (String) -> Unit = {},
    onCopied: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Picks the first session whose source is BILIBILI. It is null when no such session exists,
    // which is why the header below reads it only through safe calls.
    val session = state.sessions.firstOrNull { it.source == MusicSourceType.BILIBILI }
    // Counts logged-in sessions across every source, not only Bilibili. With a logged-in Bilibili
    // session, a logged-out NetEase session and a logged-in QQ session, the count is 2.
    val loggedInCount = state.sessions.count { it.isLoggedIn }
    // These holders use remember rather than rememberSaveable, so they survive recomposition but
    // start again from zero or false when the activity is recreated.
    var tapCount by remember { mutableIntStateOf(0) }
    var themePanelOpen by remember { mutableStateOf(false) }
    var lastTapAt by remember { mutableLongStateOf(0L) }
    // Holds the wall-clock time the fallback menu last closed. The anchor's click handler compares
    // against it so that the tap which dismissed the menu does not reopen it at once.
    var fallbackMenuClosedAt by remember { mutableLongStateOf(0L) }
    var themeDropdownClosedAt by remember { mutableLongStateOf(0L) }
    // 「检查应用更新」的副标题：初始为"点此检查"，探测后为"有新版本 vX"/"已是最新"/"可到网页确认"
    var updateProbeSubtitle by remember { mutableStateOf("v${state.appVersion} · 点此检查") }
    // Drives the tertiary dot in the update row's trailing slot. Only the UpdateAvailable branch
    // sets it to true.
    var updateAhead by remember { mutableStateOf(false) }
    // Keyed on appVersion, so the probe runs once when the screen enters composition and again
    // only if the version string changes. Leaving composition cancels the effect.
    androidx.compose.runtime.LaunchedEffect(state.appVersion) {
        // Only the part before the first "-" is sent, so "1.4.2-beta" is probed as "1.4.2". A
        // version without "-" is passed unchanged, because substringBefore returns the whole
        // string when the delimiter is missing.
        when (val probe = com.melsanix.mobile.data.AppUpdate.probeLatest(
            state.appVersion.substringBefore("-"),
        )) {
            is com.melsanix.mobile.data.AppUpdate.ProbeResult.UpdateAvailable -> {
                updateAhead = true
                updateProbeSubtitle = "有新版本 v${probe.release.versionName}"
            }
            is com.melsanix.mobile.data.AppUpdate.ProbeResult.AlreadyLatest -> {
                // When the probe reports the remote release as looking old, the subtitle asks the
                // user to confirm on the web page instead of claiming the app is up to date.
                updateAhead = false
                updateProbeSubtitle = if (probe.remoteLooksOld) {
                    "v${state.appVersion} · 可到网页确认"
                } else {
                    "v${state.appVersion} · 已是最新"
                }
            }
            is com.melsanix.mobile.data.AppUpdate.ProbeResult.Failed -> {
                // A failed probe restores the initial "tap to check" subtitle and clears the dot,
                // so an earlier result does not linger.
                updateAhead = false
                updateProbeSubtitle = "v${state.appVersion} · 点此检查"
            }
        }
    }
    // 连续点击多少次打开面板
    val unlockTapCount = 7
    // Kept across the visit to the easter egg, so the taps stop counting once it is unlocked.
    val aboutUnlocked = rememberSaveable { mutableStateOf(false) }
    // lastAboutToastAt uses rememberSaveable and survives recreation, like aboutUnlocked. The two
    // holders after it use plain remember and reset on recreation. All four are handed to
    // MeScreenAppItem below.
    val lastAboutToastAt = rememberSaveable { mutableLongStateOf(0L) }
    val lastAboutTapAt = remember { mutableLongStateOf(0L) }
    val aboutTaps = remember { mutableIntStateOf(0) }
    // Items are emitted in a fixed order. Each item block is one card, spaced 18 dp apart inside
    // 16 dp horizontal padding.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            // The whole header card passes onOpenBiliLogin to LineFrame, while the logout text
            // inside it carries its own clickable.
            LineFrame(Modifier.fillMaxWidth(), 12.dp, onOpenBiliLogin) {
                Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The avatar image is requested only for a logged-in session. A logged-out
                        // or missing session always shows the placeholder icon, even when an
                        // avatarUrl is present.
                        MeAvatar(session?.avatarUrl, session?.isLoggedIn == true, session?.userName)
                        Spacer(modifier = Modifier.width(16.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                session?.userName ?: if (session?.isLoggedIn == true) "B站用户" else "未登录用户",
                                style = MaterialTheme.typography.headlineSmall,
                                maxLines = 1,
                            )
                            if (session?.isLoggedIn == true) {
                                Text(
                                    "当前跟随 B站 登出",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            if (session?.isLoggedIn == true) {
                                // This text is shown only while logged in, so onBiliLogout is
                                // reachable only when there is a Bilibili session to end.
                                Text(
                                    "退出登录",
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier
                                        .padding(top = 2.dp)
                                        .clickable(onClick = onBiliLogout),
                                )
                            }
                        }
                    }
                }
            }
        }
        // Receives the same cross-source loggedInCount computed above.
        item { ListeningOverview(state, loggedInCount) }
        // Two equal-weight cells share the row. The NetEase cell is emphasized and its subtitle
        // switches to "播放列表" once a NetEase session is logged in.
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // 网易云音乐：播放来源切到 netease
                ActionCell(
                    Icons.Outlined.MusicNote,
                    "网易云音乐",
                    if (state.sessions.any { it.source == MusicSourceType.NETEASE && it.isLoggedIn }) {
                        "播放列表"
                    } else {
                        "点此登录"
                    },
                    { onSourceSelected("netease") },
                    Modifier.weight(1f),
                    emphasize = true,
                )
                // QQ 音乐：播放来源切到 qq
                ActionCell(
                    Icons.Outlined.MusicNote,
                    "QQ 音乐",
                    if (state.sessions.any { it.source == MusicSourceType.QQ && it.isLoggedIn }) {
                        "免费试听(VIP/高品准备中)"
                    } else {
                        "免费试听"
                    },
                    { onSourceSelected("qq") },
                    Modifier.weight(1f),
                )
            }
        }
        item {
            // The card's click is a no-op. Only the fallback anchor and the update row inside it
            // react to taps.
            LineFrame(Modifier.fillMaxWidth(), 12.dp, {}) {
                Column {
                    // 播放降级后备源：单选；none = 不自动切源
                    MeNavRow(
                        Icons.Outlined.MultipleStop,
                        "播放后备源",
                        when (state.fallbackSourceId) {
                            "qq-music" -> "QQ 音乐（免费试听·30s）"
                            "netease" -> "网易云音乐（需登录）"
                            else -> "不自动切源（原行为）"
                        },
                        {},
                        trailing = {
                            val options = listOf(
                                "none" to "不自动切源（原行为）",
                                "qq-music" to "QQ 音乐（免费试听·30s）",
                                "netease" to "网易云音乐（需登录）",
                            )
                            var fallbackMenuOpen by remember { mutableStateOf(false) }
                            Box {
                                // A tap on this anchor while the menu is open first dismisses the
                                // menu and records fallbackMenuClosedAt. The 300 ms check then
                                // stops that same tap from reopening it. Example: dismissed at
                                // t=1000, click handled at t=1120, the gap is 120, so the menu
                                // stays closed.
                                Row(
                                    modifier = Modifier
                                        .clip(MaterialTheme.shapes.small)
                                        .clickable {
                                            // 刚关闭时的同一次点击不再重新打开
                                            if (System.currentTimeMillis() - fallbackMenuClosedAt > 300) {
                                                fallbackMenuOpen = true
                                            }
                                        }
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("↕", modifier = Modifier.width(16.dp), color = MaterialTheme.colorScheme.primary)
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        when (state.fallbackSourceId) {
                                            "qq-music" -> "QQ 音乐"
                                            "netease" -> "网易云"
                                            else -> "关闭"
                                        },
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                                // The menu is closed either by dismissal or by choosing an item,
                                // and both paths record the close time so the anchor guard applies
                                // in both cases.
                                androidx.compose.material3.DropdownMenu(
                                    expanded = fallbackMenuOpen,
                                    modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant),
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                    onDismissRequest = {
                                        fallbackMenuOpen = false
                                        fallbackMenuClosedAt = System.currentTimeMillis()
                                    },
                                ) {
                                    // The "none" option is sent to onFallbackSourceSelected as an
                                    // empty string. Its active dot is likewise shown when
                                    // fallbackSourceId is blank, so selecting "none" round-trips
                                    // as "" in state.
                                    options.forEach { (id, label) ->
                                        androidx.compose.material3.DropdownMenuItem(
                                            text = { Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                                            onClick = {
                                                onFallbackSourceSelected(if (id == "none") "" else id)
                                                fallbackMenuOpen = false
                                                fallbackMenuClosedAt = System.currentTimeMillis()
                                            },
                                            trailingIcon = {
                                                val active = if (id == "none") state.fallbackSourceId.isBlank() else state.fallbackSourceId == id
                                                if (active) Text("●", color = MaterialTheme.colorScheme.primary)
                                            },
                                        )
                                    }
                                }
                            }
                        },
                    )
                    // Because a trailing lambda is always passed, MeNavRow never draws the chevron
                    // here. When updateAhead is false the slot stays empty.
                    MeNavRow(Icons.Outlined.SystemUpdateAlt, "检查应用更新", updateProbeSubtitle, { onItemClick("update") }, trailing = {
                        // 有更新时显示圆点提示，平时不带角标
                        if (updateAhead) {
                            Box(
                                modifier = Modifier
                                    .size(10.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.tertiary),
                            )
                        }
                    })
                }
            }
        }
        // Without a Bilibili session, an AuthSession built from the BILIBILI source alone is
        // substituted, so the account item always gets a non-null session.
        item { with(MeScreenAccountItem(session ?: AuthSession(MusicSourceType.BILIBILI), onOpenBiliLogin)) { Content() } }
        item { DislikeSection(state, onItemClick) }
        item {
            // This card gets no click action and no corner value above zero. Each row inside
            // handles its own tap by reporting an id string through onItemClick.
            LineFrame(Modifier.fillMaxWidth(), 0.dp) {
                Column {
                    MeNavRow(Icons.Outlined.GraphicEq, "播放偏好", "音质 / 无缝播放 / 音量均衡", { onItemClick("playback") })
                    MeNavRow(Icons.Outlined.Storage, "缓存管理", state.cacheSizeLabel, { onItemClick("cache") })
                    MeNavRow(Icons.Outlined.LibraryAdd, "导入歌单", "粘贴其他平台的歌单", { onItemClick("import") })
                    MeNavRow(Icons.Outlined.Folder, "本地音乐", "扫描本机音乐文件", { onItemClick("local") })
                    // The changelog row shows the full appVersion, including any "-" suffix that
                    // the update probe strips.
                    MeNavRow(Icons.Outlined.Description, "更新日志", "v${state.appVersion}", { onItemClick("changelog") })
                }
            }
        }
        item {
            LineFrame(Modifier.fillMaxWidth(), 12.dp, {}) {
                Column {
                    // 「设置」：独立的主题设置页入口
                    MeNavRow(
                        Icons.Outlined.Settings,
                        "设置",
                        "主题 / 字体 / 间距 / 圆角 / 主题颜色",
                        onClick = onOpenSettings,
                    )
                    // The recent-plays and playlist rows show counts only; their click handlers do
                    // nothing.
                    MeNavRow(Icons.Outlined.History, "最近播放", "${state.recentCount} 首", {})
                    MeNavRow(Icons.Outlined.QueueMusic, "歌单", "${state.playlistCount} 个", {})
                    // 主题切换单选下拉：方块默认 / 小清新
                    MeNavRow(
                        Icons.Outlined.FavoriteBorder,
                        "主题",
                        if (state.activeThemeId == THEME_SMALL_FRESH) THEME_SMALL_FRESH else THEME_DEFAULT,
                        {},
                        trailing = {
                            val options = listOf(
                                THEME_DEFAULT to THEME_DEFAULT,
                                THEME_SMALL_FRESH to THEME_SMALL_FRESH,
                            )
                            androidx.compose.foundation.layout.Box {
                                // Uses the same reopen guard as the fallback menu, but with a 500
                                // ms window measured against themeDropdownClosedAt.
                                androidx.compose.foundation.layout.Row(
                                    modifier = Modifier
                                        .clip(MaterialTheme.shapes.small)
                                        .clickable {
                                            // 刚关闭时的同一次点击不再重新打开
                                            if (System.currentTimeMillis() - themeDropdownClosedAt > 500) {
                                                themePanelOpen = true
                                            }
                                        }
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("↕", modifier = Modifier.width(16.dp), color = MaterialTheme.colorScheme.primary)
                                    androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                                    Text(
                                        if (state.activeThemeId == THEME_SMALL_FRESH) THEME_SMALL_FRESH else THEME_DEFAULT,
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                                androidx.compose.material3.DropdownMenu(
                                    expanded = themePanelOpen,
                                    modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant),
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                    onDismissRequest = {
                                        themePanelOpen = false
                                        themeDropdownClosedAt = System.currentTimeMillis()
                                    },
                                ) {
                                    // Destructured as (label, id), the reverse of the fallback
                                    // menu's (id, label). Both halves hold the same string here,
                                    // so the order has no effect.
                                    options.forEach { (label, id) ->
                                        androidx.compose.material3.DropdownMenuItem(
                                            text = { Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                                            onClick = {
                                                onThemeSelected(id)
                                                themePanelOpen = false
                                                themeDropdownClosedAt = System.currentTimeMillis()
                                            },
                                            trailingIcon = {
                                                if (state.activeThemeId == id) {
                                                    Text("●", color = MaterialTheme.colorScheme.primary)
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                        },
                    )
                    // The row's own click calls onOpenAbout. The small "更新" frame in the trailing
                    // slot has a separate click handler that counts taps.
                    MeNavRow(Icons.Outlined.RadioButtonChecked, "连续点『更新』 $unlockTapCount 次开「本机数据」面板", "", onOpenAbout, trailing = {
                        LineFrame(
                            Modifier,
                            7.dp,
                            {
                                // A gap of more than 5,000 ms since the previous tap resets the
                                // count first, so unlockTapCount taps must each follow the last
                                // within five seconds. Example: taps at 0, 2,000 and 8,000 ms
                                // leave the count at 1.
                                val now = System.currentTimeMillis()
                                if (now - lastTapAt > 5_000) tapCount = 0
                                lastTapAt = now
                                tapCount += 1
                                // On reaching unlockTapCount the counter resets to 0, so a further
                                // series of taps is needed to trigger again.
                                if (tapCount >= unlockTapCount) {
                                    themePanelOpen = true
                                    tapCount = 0
                                }
                            },
                        ) { Text("更新", modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) }
                    })
                }
            }
        }
        item {
            // The four about-related state holders are created in MeScreen and passed in, so their
            // lifetimes follow this screen rather than the item.
            with(MeScreenAppItem(state, onOpenSettings, onCopied, onOpenAbout, unlockTapCount, aboutUnlocked, lastAboutToastAt, lastAboutTapAt, aboutTaps)) { Content() }
        }
        item {
            // The footer is drawn at 45% opacity after a 32 dp gap.
            Box(
                modifier = Modifier
                    .padding(top = 32.dp)
                    .alpha(0.45f),
                contentAlignment = Alignment.Center,
            ) { GlobalFooter() }
        }
    }
}

/**
 * Renders a 64 dp circular, outlined avatar. It loads the image through the app's shared loader
 * only when loadImage is true and the normalized URL is non-blank, and shows a person icon
 * otherwise.
 */
@Composable
private fun MeAvatar(
    url: String?,
    loadImage: Boolean,
    description: String?,
) {
    val context = LocalContext.current
    // The loader is fetched once per composition of this avatar instead of on every recomposition.
    val imageLoader = remember { MelsanixImageLoader.get(context) }
    // Both null and blank results from normalization lead to the placeholder branch below.
    val avatarUrl = normalizeCoverUrl(url)
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .border(appearanceTokens().borderWidth, MaterialTheme.colorScheme.outline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (loadImage && !avatarUrl.isNullOrBlank()) {
            // The image is cropped to fill the circle and fades in over 180 ms. The description
            // text is used as its accessibility label.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(avatarUrl)
                    .crossfade(180)
                    .build(),
                contentDescription = description,
                imageLoader = imageLoader,
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(Icons.Outlined.Person, null, modifier = Modifier.size(32.dp))
        }
    }
}

/**
 * Lays out four stat cells evenly across the width: liked, recent, playlists and connected
 * sources. The caller supplies loggedInCount rather than it being recomputed here.
 */
@Composable
internal fun ListeningStats(state: MeUiState, loggedInCount: Int) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatCell("喜爱", state.likedCount.toString(), Icons.Outlined.FavoriteBorder)
                // 最近播放：实时条数
                StatCell("最近播放", state.recentCount.toString(), Icons.Outlined.History)
                StatCell("歌单", state.playlistCount.toString(), Icons.Outlined.QueueMusic)
                // 已连接：已登录的来源数
                StatCell("已连接", loggedInCount.toString(), Icons.Outlined.Person)
            }
}

/**
 * A MeNavRow whose title gets a "（已登录）" suffix while logged in. The subtitle is the user name, or
 * empty when there is none, and MeNavRow hides an empty subtitle.
 */
@Composable
internal fun MeScreenBiliLogin(bili: AuthSession, onOpenBiliLogin: () -> Unit) {
    MeNavRow(
        Icons.Outlined.Person,
                    buildString {
                        append("B站登录")
                        if (bili.isLoggedIn) append("（已登录）")
                    },
        bili.userName.orEmpty(),
        onOpenBiliLogin,
    )
}

/**
 * These strings are both the displayed theme names and the ids compared against
 * MeUiState.activeThemeId and sent through onThemeSelected.
 */
const val THEME_DEFAULT = "方块默认"
const val THEME_SMALL_FRESH = "小清新"

@Composable
internal fun GlobalFooter() {
    Text("Melsanix · 用 B站 听歌", style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
}

/**
 * Stacks the icon, the value in headline style and the label in a muted color, all centered
 * horizontally.
 */
@Composable
private fun StatCell(label: String, value: String, icon: ImageVector) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(5.dp))
        Text(value, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * A fixed 84 dp tappable tile. With emphasize set, both title and subtitle use the primary color;
 * otherwise the title uses onBackground and the subtitle onSurfaceVariant.
 */
@Composable
private fun ActionCell(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasize: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    LineFrame(modifier.height(84.dp), 12.dp, onClick) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(24.dp), tint = colors.primary)
            Spacer(Modifier.width(10.dp))
            Column {
                // Title and subtitle are each limited to one line, so long text is cut off rather
                // than growing the fixed-height tile.
                Text(
                    title,
                    color = if (emphasize) colors.primary else colors.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                )
                Text(
                    subtitle,
                    color = if (emphasize) colors.primary else colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A full-width clickable row with an icon, a title and an optional subtitle.
 */
@Composable
internal fun MeNavRow(
    icon: ImageVector,
    title: String,
    value: String,
    onClick: () -> Unit,
    trailing: @Composable (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A blank value hides the subtitle line entirely. This lets callers pass "" to get a
            // title-only row.
            if (value.isNotBlank()) {
                Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Any non-null trailing slot replaces the chevron, even if the lambda emits nothing. Only
        // a null trailing shows the right arrow.
        if (trailing != null) {
            trailing()
        } else {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
