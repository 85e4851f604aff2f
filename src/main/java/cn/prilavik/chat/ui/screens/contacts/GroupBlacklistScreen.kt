/*
 * Shows one group's blacklist and lets the user remove members from it after a confirmation
 * dialog. Screen state (entries, loading, error, refreshing, removingId, confirming) is held in
 * remembered Compose state and read by a single `when` that picks loading, error, list or empty
 * content. Data is fetched by `load`, which runs on first composition and again after a retry, a
 * pull to refresh, or a navigation-stack change that leaves this group's blacklist on top. The
 * confirm callback calls `removeGroupBlacklist` and then filters the removed user out of the local
 * list instead of fetching again. `BlacklistRow` only renders; it gets its enabled and busy flags
 * from the screen.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupBlacklistEntry
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumAvatar
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt

import kotlinx.coroutines.launch

/**
 * 群聊黑名单管理页：列出群黑名单成员（原因 + 拉黑时间），点「移出黑名单」二次确认后移出。
 * 数据由 `container.social.groupBlacklist(groupId)` 拉取；移出调
 * `container.social.removeGroupBlacklist(groupId, userId)`，成功后原位移除。
 */
@Composable
fun GroupBlacklistScreen(
    container: AppContainer,
    nav: Navigator,
    groupId: Long,
) {
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Null means no load has succeeded yet, which is different from an empty list: the `when`
    // below shows the empty state only for a non-null empty list.
    var entries by remember { mutableStateOf<List<GroupBlacklistEntry>?>(null) }
    // Starts true so the first frame shows the spinner. It is set back to false only after the
    // first `load` returns, whether that load succeeded or failed.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    /** 正在处理（移出）的条目 userId —— 防止重复请求 */
    var removingId by remember { mutableStateOf<Long?>(null) }
    /** 待确认移出的条目（二次确认弹窗） */
    var confirming by remember { mutableStateOf<GroupBlacklistEntry?>(null) }

    /** 拉取黑名单；initial 为 false 时失败静默忽略，为 true 时记录错误（已有数据时再弹 Snackbar）。 */
    suspend fun load(initial: Boolean) {
        // Success replaces the whole list and clears any earlier error. Non-initial failures are
        // swallowed, so a failed refresh keeps both the old list and the old error value.
        try {
            val data = container.social.groupBlacklist(groupId)
            entries = data
            error = null
        } catch (e: Exception) {
            if (initial) {
                error = e.message ?: "加载失败，请稍后重试"
                // With no data yet, the message already appears in `ErrorState`, so the snackbar
                // is shown only over an existing list. `showSnackbar` suspends until the snackbar
                // is dismissed or times out, and only then does `load` return to its caller.
                if (entries != null) {
                    snack.showSnackbar(error!!)
                }
            }
        }
    }

    // Keyed on `groupId`, so the initial load runs again if the screen is recomposed for another
    // group.
    LaunchedEffect(groupId) {
        load(initial = true)
        loading = false
    }

    // 导航栈变化后若当前页仍是本群黑名单，静默重拉
    LaunchedEffect(nav.size) {
        // On first composition this effect runs while `loading` is still true and returns at once.
        // This keeps it from fetching a second time alongside the initial load.
        if (loading) return@LaunchedEffect
        // The safe cast yields null when the top route is any other screen, so pushes and pops
        // elsewhere in the stack never trigger a reload here.
        val current = nav.current as? Route.GroupBlacklist
        if (current != null && current.groupId == groupId) {
            load(initial = false)
        }
    }

    PageScaffold(
        title = "黑名单管理",
        onBack = { nav.pop() },
        snackbarHostState = snack,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters. Example: if the initial load fails, then `loading` is false,
            // `error` is set and `entries` is null, so the error branch wins. If a later refresh
            // fails, `entries` is non-null and the list stays on screen.
            when {
                loading && entries == null -> LoadingState()
                error != null && entries == null -> ErrorState(
                    message = error!!,
                    onRetry = { scope.launch {
                        // Setting `loading` and clearing `error` before the call makes the first
                        // branch match, so the spinner shows during the retry.
                        loading = true; error = null
                        load(initial = true); loading = false
                    } },
                )
                // Pull to refresh uses `initial = false`, so a failed refresh leaves the current
                // rows in place and shows nothing.
                entries != null -> PullRefreshBox(
                    refreshing = refreshing,
                    onRefresh = {
                        scope.launch { refreshing = true; load(initial = false); refreshing = false }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    val list = entries!!
                    if (list.isEmpty()) {
                        EmptyBlacklist()
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Keying by `userId` keeps each row's identity when an entry is
                            // filtered out in place. While any removal is in flight, every row is
                            // disabled, and only the matching row shows the busy label.
                            items(list, key = { it.userId }) { entry ->
                                BlacklistRow(
                                    entry = entry,
                                    removing = removingId == entry.userId,
                                    enabled = removingId == null,
                                    onRemove = { confirming = entry },
                                )
                            }
                        }
                    }
                }
                else -> ErrorState(
                    message = error ?: "加载失败",
                    onRetry = { scope.launch { loading = true; load(initial = true); loading = false } },
                )
            }
        }
    }

    // 移出二次确认
    confirming?.let { entry ->
        ConfirmDialog(
            title = "移出黑名单",
            message = "确定将「${entry.displayName}」移出黑名单吗？移出后对方可以重新申请入群。",
            confirmLabel = "移出",
            danger = true,
            onConfirm = {
                if (removingId == null) {
                    // Closing the dialog and setting `removingId` happen synchronously before the
                    // coroutine starts. A second confirm tap therefore sees a non-null
                    // `removingId` and does nothing.
                    confirming = null
                    removingId = entry.userId
                    scope.launch {
                        try {
                            // If this throws, the catch shows the message and the entry stays in
                            // the list.
                            container.social.removeGroupBlacklist(groupId, entry.userId)
                            // 原位移除
                            entries = entries?.filterNot { it.userId == entry.userId }
                            snack.showSnackbar("已移出黑名单")
                        } catch (e: Exception) {
                            snack.showSnackbar(e.message ?: "操作失败")
                        } finally {
                            // Runs on both success and failure, so every row becomes clickable
                            // again.
                            removingId = null
                        }
                    }
                }
            },
            onDismiss = { confirming = null },
        )
    }
}

/** 空态：黑名单为空 */
@Composable
private fun EmptyBlacklist() {
    // Top padding only, so the empty message sits near the top of the pull-refresh area and is not
    // vertically centred.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 72.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(64.dp).background(cardWhite, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Block,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = textSecondary.copy(alpha = 0.6f),
            )
        }
        Spacer(Modifier.height(14.dp))
        Text("黑名单为空", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(5.dp))
        Text("被拉黑并移出群聊的成员会显示在这里", color = textSecondary, fontSize = 12.sp)
    }
}

/** 单条黑名单：头像 + 昵称 + 原因 + 拉黑时间 + 移出黑名单按钮 */
@Composable
internal fun BlacklistRow(
    entry: GroupBlacklistEntry,
    removing: Boolean,
    enabled: Boolean,
    onRemove: () -> Unit,
) {
    Surface(
        color = cardWhite,
        shape = RoundedCornerShape(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PremiumAvatar(
                entry.user.avatar, entry.displayName, 46.dp, entry.user.activeVipLevel, entry.user.prettyId,
                shape = CircleShape, showBadge = false,
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1 makes the text column take all leftover width, which pushes the action
            // button to the trailing edge.
            Column(Modifier.weight(1f)) {
                PremiumName(
                    entry.displayName, entry.user.activeVipLevel, entry.user.prettyId,
                    textColor = textMain, fontSize = 14.5.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                Spacer(Modifier.height(3.dp))
                // `isBlank` treats a reason made only of whitespace as missing, the same as an
                // empty one.
                Text(
                    text = if (entry.reason.isBlank()) "未填写原因" else "原因：${entry.reason}",
                    color = textSecondary,
                    fontSize = 11.5.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A zero or negative `createdAt` hides both the spacer and the time line rather
                // than formatting that value.
                entry.createdAt.takeIf { it > 0 }?.let { ts ->
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = TimeFmt.fullTime(ts),
                        color = textSecondary.copy(alpha = 0.8f),
                        fontSize = 10.5.sp,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // 「移出黑名单」操作按钮
            Box(
                Modifier
                    .clip(RoundedCornerShape(15.dp))
                    .clickable(enabled = enabled, onClick = onRemove)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                // The label switches to the busy text only on the row being removed. Every other
                // row stays grey and unclickable until `removingId` is cleared.
                Text(
                    text = if (removing) "处理中" else "移出黑名单",
                    color = if (enabled) orange else textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = divider)
    }
}
