/*
 * Builds the invite-friends page from an invite summary and a paged list of invite records, both
 * fetched through container.invite and kept in remembered mutable states inside InviteScreen.
 * loadAll fetches the summary first and then the first record page through loadRecords. A
 * scroll-watching effect appends further pages as the last visible row nears the end of the list.
 * Copy and share read the current summary and report through the one shared snackbar. The private
 * composables below only draw the values they are passed.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.data.model.InviteRewardTier
import cn.prilavik.chat.data.model.InviteSummary
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.EmptyView
import cn.prilavik.chat.ui.components.ErrorView
import cn.prilavik.chat.ui.components.LoadingView
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.components.PullToRefreshLazyColumn
import cn.prilavik.chat.ui.components.SmallActionButton
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.chipBg
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.gold
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.prettyPurple
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 邀请好友页。
 * - 展示个人邀请码（= 橘子号）+ 邀请链接 + 复制 / 分享
 * - 邀请好友数（已成功 / 待验证）
 * - 阶梯奖励规则（邀请满 N 人 → 会员 / 靓号）
 * - 邀请记录列表（谁通过我的邀请码注册 + 验证状态）
 */
@Composable
fun InviteScreen(container: AppContainer, nav: Navigator) {
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    val listState = rememberLazyListState()
    // Null means no summary has loaded yet; the when below uses this to choose between the loading
    // view, the error view and the content.
    val summary = remember { mutableStateOf<InviteSummary?>(null) }
    val records = remember { mutableStateOf(listOf<InviteRecord>()) }
    // Starts true and is cleared only after the first loadAll started by the navigation effect
    // returns, which also keeps pagination from firing before that load finishes.
    val initialLoading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Starts true so the first scroll check may page; loadRecords and the error path are the only
    // places that lower it.
    val hasMore = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }

    // Loads one page of 30 records; the cursor is the id of the last record already held, or null
    // on reset so the first page is requested.
    suspend fun loadRecords(reset: Boolean) {
        val cursor = if (reset) null else records.value.lastOrNull()?.id
        val page = container.invite.records(cursor, 30)
        // A reset replaces the list and any other call appends the page, so calling with reset =
        // false before a first page exists also starts from a null cursor.
        records.value = if (reset) page.records else records.value + page.records
        // An empty page also ends paging even if the server reports more, so the same cursor
        // cannot be requested again and again.
        hasMore.value = page.hasMore && page.records.isNotEmpty()
    }

    /** 拉取 summary 与第一页记录，失败时降级提示。 */
    suspend fun loadAll() {
        // The summary is fetched before the records; if it throws, no record page is requested,
        // and loadError is cleared only after a summary arrives.
        try {
            summary.value = container.invite.summary()
            loadError.value = null
            loadRecords(reset = true)
        } catch (e: Exception) {
            // Without any summary yet the failure becomes the full-screen error; once a summary
            // exists the old content stays and only a snackbar is shown.
            if (summary.value == null) {
                loadError.value = e.message ?: "加载失败，请稍后重试"
            } else {
                // With no records on screen, further paging is switched off so the scroll effect
                // does not keep retrying after a failed load.
                if (records.value.isEmpty()) hasMore.value = false
                // showSnackbar suspends until the message is dismissed, so loadAll, and a
                // pull-to-refresh waiting on it, returns only after that.
                snack.showSnackbar(e.message ?: "加载失败")
            }
        }
    }

    // Reruns whenever the back stack size changes, but loads only while this route is on top;
    // returning from a chat opened from a record therefore reloads everything.
    LaunchedEffect(nav.size) {
        if (nav.current == Route.Invite) {
            loadAll()
            initialLoading.value = false
        }
    }

    // 下滑翻页
    LaunchedEffect(listState, records.value.size, hasMore.value, summary.value) {
        // Index of the last visible lazy item, or -1 when nothing is laid out; the index counts
        // the cards and header as well as the records.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { idx ->
                val total = records.value.size
                // Paging needs records or a usable code or link. With 30 records and no rewards
                // card, the items are code 0, stats 1, header 2, records 3 to 32, footer 33, help
                // 34, so the threshold 30 + 1 - 4 = 27 is reached when the 25th record comes into
                // view.
                val fetch = (total > 0 || summary.value?.let { it.code.isNotBlank() || it.link.isNotBlank() } == true) &&
                    hasMore.value && idx >= total + 1 - 4 && !loadingMore.value && !initialLoading.value
                if (fetch) {
                    // The flag shows the footer spinner and blocks a second fetch while this one
                    // is running.
                    loadingMore.value = true
                    // runCatching keeps a failed page from ending the collector; the error reaches
                    // the user only as a snackbar.
                    runCatching { loadRecords(reset = false) }
                        .onFailure { snack.showSnackbar(it.message ?: "加载更多失败") }
                    loadingMore.value = false
                }
            }
    }

    /** 复制文本到剪贴板并给出提示。 */
    fun copy(label: String, text: String, tip: String) {
        // Blank text is ignored, with no clipboard write and no snackbar.
        if (text.isBlank()) return
        // The safe cast gives null if the service is not a ClipboardManager, and the null-safe
        // call then skips the write.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        runCatching { cm?.setPrimaryClip(ClipData.newPlainText(label, text)) }
        // copy runs from click handlers outside a coroutine, so the suspending snackbar is
        // launched in the screen scope.
        scope.launch { snack.showSnackbar(tip) }
    }

    /** 调起系统分享面板。 */
    fun share() {
        // Nothing is shared until a summary has loaded.
        val s = summary.value ?: return
        // Blank fields are left out of the message, so a summary with only a code yields the
        // greeting line plus the code line.
        val msg = buildString {
            append("我在橘子聊，快来找我玩！")
            if (s.code.isNotBlank()) append("\n邀请码（我的橘子号）：").append(s.code)
            if (s.link.isNotBlank()) append("\n").append(s.link)
        }
        // runCatching turns a failed startActivity, for example when no app can take the chooser,
        // into a snackbar instead of a crash.
        runCatching {
            ctx.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, msg)
                    },
                    "分享邀请"
                )
            )
        }.onFailure { scope.launch { snack.showSnackbar("分享失败，请稍后重试") } }
    }

    PageScaffold(title = "邀请好友", snackbarHost = snack, onBack = { nav.pop() }) { inner ->
        Box(modifier = Modifier.padding(inner).fillMaxSize()) {
            // Loading and error views appear only while no summary exists, so once content has
            // shown, a later failure never replaces it.
            when {
                initialLoading.value && summary.value == null -> LoadingView()
                loadError.value != null && summary.value == null ->
                    ErrorView(loadError.value!!, retry = { scope.launch { loadAll() } })
                else -> {
                    // Renders nothing if the branch is reached without a summary.
                    val s = summary.value ?: return@Box
                    PullToRefreshLazyColumn(
                        refreshing = refreshing.value,
                        onRefresh = { scope.launch { refreshing.value = true; loadAll(); refreshing.value = false } },
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        state = listState
                    ) {
                        // Fixed keys let the lazy list keep each card's state and position across
                        // recompositions and refreshes.
                        item(key = "invite_code") {
                            InviteCodeCard(
                                summary = s,
                                onCopyCode = { copy("邀请码", s.code, "邀请码已复制") },
                                onCopyLink = { copy("邀请链接", s.link, "邀请链接已复制") },
                                onShare = { share() }
                            )
                        }
                        item(key = "invite_stats") { InviteStatsCard(s) }
                        // When the rewards card is present every later item shifts down by one
                        // index, so the paging threshold is met one record earlier.
                        if (s.rewards.isNotEmpty()) {
                            item(key = "invite_rewards") { InviteRewardCard(s) }
                        }
                        // The header count comes from the summary totals (verified + pending), not
                        // from how many records have been loaded.
                        item(key = "invite_records_hdr") { RecordsHeader(s.verifiedCount + s.pendingCount) }
                        if (records.value.isEmpty()) {
                            item(key = "invite_empty") {
                                EmptyView(
                                    icon = Icons.Filled.PersonSearch,
                                    title = "暂无邀请记录",
                                    desc = "把邀请链接发给好友，成功注册后会记录在这里"
                                )
                            }
                        } else {
                            // Record ids serve as lazy keys and must be unique across all loaded
                            // pages, since LazyColumn rejects duplicate keys.
                            items(records.value, key = { it.id }) { r ->
                                InviteRecordRow(r, InviteRecordClick(r, nav))
                            }
                        }
                        // The footer exists only with records: a spinner while a page loads, the
                        // end text once paging stops, and empty otherwise.
                        if (records.value.isNotEmpty()) {
                            item(key = "invite_footer") {
                                if (loadingMore.value)
                                    Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
                                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                                    }
                                else if (!hasMore.value)
                                    Text("— 没有更多记录了 —", color = textSecondary, fontSize = 12.sp,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.fillMaxWidth().padding(16.dp))
                            }
                        }
                        // The help card is always the last item, so it trails the footer.
                        item(key = "invite_help") { InviteHelpCard() }
                    }
                }
            }
        }
    }
}

/** 邀请码 + 邀请链接卡片（大字号邀请码 + 复制 + 分享）。 */
@Composable
private fun InviteCodeCard(
    summary: InviteSummary,
    onCopyCode: () -> Unit,
    onCopyLink: () -> Unit,
    onShare: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
        shape = RoundedCornerShape(20.dp),
        color = cardWhite
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
            Text("我的邀请码", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank code is shown as a dash; its copy button stays enabled because copy
                // ignores blank text.
                Text(
                    text = summary.code.ifBlank { "—" },
                    color = orange,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 3.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                SmallActionButton("复制", onClick = onCopyCode)
            }
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(thickness = 0.5.dp, color = divider)
            Spacer(Modifier.height(12.dp))
            Text("邀请链接", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = summary.link.ifBlank { "暂未生成邀请链接" },
                    color = textMain,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Unlike the code button, link copying is disabled outright while the link is
                // blank.
                TextButton(onClick = onCopyLink, enabled = summary.link.isNotBlank()) {
                    Text("复制链接", fontSize = 13.sp, color = orange, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Sharing works even with blank code and link; the message then holds only the
            // greeting.
            PrimaryButton("分享给好友", onClick = onShare)
        }
    }
}

/** 邀请好友数统计卡片。 */
@Composable
internal fun InviteStatsCard(summary: InviteSummary) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
        shape = RoundedCornerShape(20.dp),
        color = cardWhite
    ) {
        Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both cells take weight 1f, splitting the row evenly around the 0.5dp divider.
            StatCell(summary.verifiedCount, "已成功邀请（人）", Modifier.weight(1f))
            Box(Modifier.width(0.5.dp).height(30.dp).background(divider))
            StatCell(summary.pendingCount, "待验证（人）", Modifier.weight(1f))
        }
    }
}

/**
 * Shows a number above a label, centered; the caller's modifier carries the weight that sizes the
 * cell.
 */
@Composable
private fun StatCell(value: Int, label: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), color = orange, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = textSecondary, fontSize = 11.sp)
    }
}

/** 阶梯奖励规则卡片。 */
@Composable
internal fun InviteRewardCard(summary: InviteSummary) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
        shape = RoundedCornerShape(20.dp),
        color = cardWhite
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("阶梯奖励", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // The granted total is shown only when positive.
                if (summary.totalRewardGranted > 0) {
                    Text("已发放 ${summary.totalRewardGranted} 份",
                        color = textSecondary, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(6.dp))
            if (summary.rewards.isEmpty()) {
                Text("暂无奖励活动，邀请好友同样计入邀请记录", color = textSecondary, fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 10.dp))
            } else {
                // Dividers go between tiers, never above the first one.
                summary.rewards.forEachIndexed { i, tier ->
                    if (i > 0) HorizontalDivider(thickness = 0.5.dp, color = divider)
                    RewardRow(tier)
                }
            }
        }
    }
}

@Composable
private fun RewardRow(tier: InviteRewardTier) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(38.dp).background(orangeSoft, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center
        ) {
            // VIP tiers get the premium icon in gold; all other tiers get the diamond in purple.
            Icon(
                if (tier.isVip) Icons.Filled.WorkspacePremium else Icons.Filled.Diamond,
                contentDescription = null, tint = if (tier.isVip) gold else prettyPurple,
                modifier = Modifier.size(20.dp)
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // A threshold of zero or less falls back to a generic label instead of a count.
            Text(
                if (tier.threshold > 0) "邀请满 ${tier.threshold} 人" else "邀请好友",
                color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(2.dp))
            Text(tier.rewardText(), color = textSecondary, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        // A granted tier shows a badge; otherwise the server's progressText, or a default when it
        // is blank.
        if (tier.granted) {
            Surface(shape = RoundedCornerShape(10.dp), color = orangeSoft) {
                Text("已达成", color = orange, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
            }
        } else {
            Text(tier.progressText.ifBlank { "待达成" }, color = textSecondary, fontSize = 12.sp,
                maxLines = 1)
        }
    }
}

/**
 * A VIP tier with vipLevel 2 and vipDays 30 gives "V2 会员 30 天"; with vipLevel 0 the level prefix
 * is dropped, giving "会员 30 天". Other tiers show the pretty number, or a dash when blank.
 */
private fun InviteRewardTier.rewardText(): String {
    return if (isVip) {
        val lv = if (vipLevel > 0) "V$vipLevel " else ""
        "${lv}会员 $vipDays 天"
    } else {
        "靓号 ${prettyNumber.ifBlank { "—" }}"
    }
}

/** 邀请记录分组标题。 */
@Composable
internal fun RecordsHeader(total: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp, start = 20.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("邀请记录", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f))
        // The count is hidden while the total is zero.
        if (total > 0) Text("共 $total 人", color = textSecondary, fontSize = 11.sp)
    }
}

/** 单条邀请记录：头像 + 昵称/橘子号 + 注册时间 + 验证状态。 */
@Composable
internal fun InviteRecordRow(record: InviteRecord, onClick: () -> Unit) {
    val u = record.user
    // The whole card is the click target that hands the record's user to the caller.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = cardWhite
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(url = u.avatar, name = u.displayName, size = 42.dp, cornerRadius = 12.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(u.displayName, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                val sub = buildString {
                    // The id and its separator are added only when the id is non-blank, so the
                    // subtitle may be just the formatted time.
                    if (u.orangeId.isNotBlank()) append("橘子号 ").append(u.orangeId).append(" · ")
                    append(TimeFmt.listTime(record.createdAt))
                }
                Text(sub, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(8.dp))
            // Verified records get the soft orange chip and orange text; pending ones the neutral
            // chip and secondary text.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = if (record.verified) orangeSoft else chipBg
            ) {
                Text(
                    if (record.verified) "已验证" else "待验证",
                    color = if (record.verified) orange else textSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
        }
    }
}

/** 邀请说明 / 帮助提示。 */
@Composable
private fun InviteHelpCard() {
    // Static text only; it reads no summary data.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
        Text("邀请说明", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        listOf(
            "1. 把邀请码或邀请链接发给好友，好友注册时填写你的橘子号即可绑定邀请关系。",
            "2. 好友完成邮箱验证后计入「已成功邀请」，阶梯奖励自动发放给邀请人。",
            "3. 邀请码就是你的橘子号，可随时在「我的 - 邀请好友」查看。"
        ).forEach { t -> Text(t, color = textSecondary, fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp)) }
    }
}
