/*
 * Shows incoming and outgoing friend requests in two tabs and lets the user accept or reject
 * incoming ones. NewFriendsScreen keeps both lists, the loading and error state, and a single
 * in-flight request id in remembered Compose state. It fills the lists through refresh, which runs
 * once on entry, again on matching app events, and on a tap of the error bar. Accepting or
 * rejecting calls the social service, then patches the local incoming list so the card switches to
 * a status pill without a reload. RequestCard picks the other party by tab and chooses buttons or
 * a pill from the request status. StatusPill draws that pill.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.CompactPremiumBadges
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.SmallActionButton
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.dangerSoft
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt

import kotlinx.coroutines.launch

/** 新的朋友：收到 / 已发送两个 tab，卡片流显示头像 + 昵称 + 请求消息和操作按钮。
 *
 *  - incoming 状态：pending 显示「拒绝 / 接受」；accepted 显示「已添加」标签；rejected 显示「已拒绝」红标
 *  - outgoing 状态：显示「等待验证」，已处理的显示「已添加 / 已拒绝」
 *  - 接受 / 拒绝 → 调 social.acceptFriendRequest()/rejectFriendRequest() → 本地把该请求状态改为 accepted/rejected
 */
@Composable
fun NewFriendsScreen(container: AppContainer, nav: Navigator) {
    val state = container.appState
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The tab value chooses which list is shown, which user a card shows and opens, and which
    // empty-state text appears.
    var tab by remember { mutableIntStateOf(0) }  // 0 = 收到, 1 = 已发送

    var incoming by remember { mutableStateOf<List<FriendRequest>>(emptyList()) }
    var outgoing by remember { mutableStateOf<List<FriendRequest>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // This holds one id for the whole screen, not one per card, so only one accept or reject can
    // run at a time.
    var handlingId by remember { mutableStateOf<Long?>(null) }

    // This replaces both lists from one server response and clears any earlier error. When it
    // fails with the flag false, it changes nothing: the old lists and any old error message stay
    // as they were.
    suspend fun refresh(showToastOnError: Boolean) {
        try {
            val resp = container.social.friendRequests()
            incoming = resp.incoming
            outgoing = resp.outgoing
            errorMsg = null
            // 刷新好友红点
            state.refreshFriendBadges()
        } catch (e: Exception) {
            if (showToastOnError) {
                errorMsg = e.message ?: "加载失败，请稍后重试"
                // The message is copied into a local value so the snackbar coroutine shows this
                // exact text even if errorMsg changes before it runs.
                val msg = errorMsg!!
                scope.launch { snackbarHost.showSnackbar(msg) }
            }
        }
    }

    // This runs once when the screen enters composition. The spinner is cleared after the first
    // refresh whether it succeeded or failed, so a failed first load leads to the empty state.
    LaunchedEffect(Unit) {
        refresh(true)
        loading = false
    }

    // 监听好友请求 / 通过 / 重同步推送：对方刚发了新请求 → 静默刷新列表
    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen is composed. Each matching event awaits its
        // own refresh inside the collector, so refreshes triggered by events run one after
        // another, never side by side.
        state.events.collect { event ->
            if (event is AppEvent.FriendRequestEvent || event is AppEvent.FriendAccepted || event is AppEvent.Resync) {
                refresh(false)
            }
        }
    }

    // 防重复提交：handlingId 持有当前正在处理的请求 id，操作按钮据此显示加载中
    fun handleAccept(req: FriendRequest) {
        // A tap on another card while a request is in flight returns here silently, because that
        // card still shows its buttons.
        if (handlingId != null) return
        handlingId = req.id
        scope.launch {
            try {
                container.social.acceptFriendRequest(req.id)
                // Only the matching id is copied with the new status. For example, with ids 5 and
                // 7 pending, accepting 7 leaves 5 unchanged and turns 7's card into the "已添加"
                // pill. The outgoing list is not touched.
                incoming = incoming.map { if (it.id == req.id) it.copy(status = "accepted") else it }
                state.refreshFriendBadges()
                // The snackbar is started as a child coroutine, so the finally block releases the
                // lock without waiting for the snackbar to close.
                launch { snackbarHost.showSnackbar("已添加为好友") }
            } catch (e: Exception) {
                launch { snackbarHost.showSnackbar(e.message ?: "操作失败，请稍后重试") }
            } finally {
                // This is cleared on failure too, so the buttons come back and the user can retry.
                // The snackbars above run in their own coroutines, so the lock is not held while they show.
                handlingId = null
            }
        }
    }

    // This mirrors handleAccept, but shows no snackbar on success. The card's red pill is the only
    // feedback.
    fun handleReject(req: FriendRequest) {
        if (handlingId != null) return
        handlingId = req.id
        scope.launch {
            try {
                container.social.rejectFriendRequest(req.id)
                incoming = incoming.map { if (it.id == req.id) it.copy(status = "rejected") else it }
                state.refreshFriendBadges()
            } catch (e: Exception) {
                // On failure the status is left pending, so after handlingId is cleared the
                // buttons come back for a retry.
                launch { snackbarHost.showSnackbar(e.message ?: "操作失败，请稍后重试") }
            } finally {
                handlingId = null
            }
        }
    }

    PageScaffold(
        title = "新的朋友",
        onBack = { nav.pop() },
        snackbarHost = snackbarHost
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Tab 切换
            TabRow(
                selectedTabIndex = tab,
                contentColor = orange
            ) {
                Tab(selected = tab == 0, onClick = { tab = 0 },
                    text = { Text("收到") })
                Tab(selected = tab == 1, onClick = { tab = 1 },
                    text = { Text("已发送") })
            }

            // The list is chosen on every recomposition, so switching tabs needs no reload.
            val list = if (tab == 0) incoming else outgoing

            when {
                // The spinner comes first, so the empty-state text cannot flash before the first
                // response arrives.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = orange)
                }
                // An empty list shows only text, with no retry control. If the first load fails,
                // the error reaches the user only through the snackbar.
                list.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                if (tab == 0) "暂无收到的请求" else "暂无发送的请求",
                                color = textMain,
                                fontSize = 15.sp
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                if (tab == 0) "有人向你发送好友请求时会显示在这里" else "往你搜索到的人发送好友请求时会显示在这里",
                                color = textSecondary,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                else -> LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(top = 6.dp, bottom = 60.dp)
                ) {
                    // The request id is the item key, so each id must be unique within a list.
                    // LazyColumn rejects duplicate keys.
                    items(list, key = { it.id }) { req ->
                        RequestCard(
                            request = req,
                            incomingTab = tab == 0,
                            handling = handlingId == req.id,
                            onAccept = { handleAccept(req) },
                            onReject = { handleReject(req) },
                            onClick = {
                                val user = if (tab == 0) req.fromUser else req.toUser
                                nav.push(Route.UserProfile(user.id))
                            }
                        )
                    }
                }
            }
            // 错误条：列表不为空但加载出错时显示，点击重新加载
            if (errorMsg != null && list.isNotEmpty()) {
                // errorMsg is set only by a refresh that reports errors, and is cleared by any
                // later successful refresh, including a silent one triggered by an event.
                Surface(
                    color = dangerSoft,
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Row(
                        modifier = Modifier
                            .clickable(enabled = !refreshing) {
                                scope.launch {
                                    refreshing = true
                                    refresh(true)
                                    refreshing = false
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Outlined.ErrorOutline, null, tint = danger)
                        Spacer(Modifier.width(8.dp))
                        Text(errorMsg ?: "", color = danger, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun RequestCard(
    request: FriendRequest,
    incomingTab: Boolean,
    handling: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onClick: () -> Unit
) {
    // On the incoming tab the sender is shown, and on the outgoing tab the recipient is shown.
    // This matches the user that the screen's onClick opens.
    val user = if (incomingTab) request.fromUser else request.toUser
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = cardWhite,
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(Modifier.clickable(onClick = onClick).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(user.avatar, user.displayName, 46.dp, cornerRadius = 13.dp)
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PremiumName(
                            user.displayName,
                            user.activeVipLevel,
                            user.prettyId,
                            Modifier.weight(1f, fill = false),
                            textMain,
                            15.sp,
                            FontWeight.Medium,
                            1
                        )
                        // The badge row appears only for a VIP level above zero or a pretty id.
                        // Otherwise the name takes the full width.
                        if (user.activeVipLevel > 0 || user.prettyId) {
                            Spacer(Modifier.width(4.dp))
                            CompactPremiumBadges(user.activeVipLevel, user.prettyId, user.orangeId)
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    Text("橘子号 ${user.orangeId}", color = textSecondary, fontSize = 11.sp)
                }
                Text(TimeFmt.listTime(request.createdAt), color = textSecondary, fontSize = 11.sp)
            }

            Spacer(Modifier.height(9.dp))

            // 消息预览
            val msg = request.message.ifBlank {
                if (incomingTab) "请求添加你为好友" else "等待对方验证"
            }
            Text(
                msg,
                color = textSecondary,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(Modifier.height(10.dp))

            // 底部动作按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // The branches are checked in order, so status wins over tab. An accepted or
                // rejected request shows the same pill on either tab. Any other status counts as
                // pending: incoming requests get buttons, and outgoing ones get "等待验证".
                when {
                    request.status == "accepted" -> StatusPill("已添加")
                    request.status == "rejected" -> StatusPill("已拒绝", danger = true)
                    incomingTab -> {
                        // Only the card whose id equals handlingId swaps its buttons for the small
                        // spinner.
                        if (handling) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = orange)
                        } else {
                            SmallActionButton("拒绝", onReject, primary = false)
                            Spacer(Modifier.width(10.dp))
                            SmallActionButton("接受", onAccept)
                        }
                    }
                    else -> StatusPill("等待验证")
                }
            }
        }
    }
}

@Composable
private fun StatusPill(text: String, danger: Boolean = false) {
    // A danger pill uses the soft red background with red text. Any other pill uses soft orange
    // with orange text.
    Box(
        modifier = Modifier
            .background(if (danger) dangerSoft else orangeSoft, RoundedCornerShape(10.dp))
            .padding(horizontal = 9.dp, vertical = 3.dp)
    ) {
        Text(
            text,
            color = if (danger) cn.prilavik.chat.ui.theme.danger else orange,
            fontSize = 11.sp
        )
    }
}
