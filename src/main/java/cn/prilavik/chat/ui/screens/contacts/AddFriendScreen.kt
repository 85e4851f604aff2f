/*
 * Lets the user search for other users by typing and send them friend requests through the social
 * service in container. Each change to query restarts a debounced search effect. Each new result
 * list restarts a second effect that prefetches details for the first 20 hits into a bounded map.
 * Rows read that map to choose their hint and action. A tap goes through prepareAdd and then
 * handleAdd, which sets directTarget or questionTarget, and those two values decide which dialog
 * is drawn after the scaffold. Both dialogs end in send, which marks the user as pending.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.model.UserDetail
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.InputDialog
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.SmallActionButton
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Upper bound on the entries kept in details. When a merge would go past it, the oldest insertions
 * are dropped first.
 */
private const val DetailsCacheLimit = 200

@Composable
fun AddFriendScreen(container: AppContainer, nav: Navigator) {
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<User>()) }
    var loading by remember { mutableStateOf(false) }
    var hasSearched by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Ids this screen has sent a request to, so their rows show as pending before any new search
    // or detail says so.
    var pendingToAdd by remember { mutableStateOf(setOf<Long>()) }
    // Non-null while the plain message dialog is open for that user. It is set by handleAdd and
    // cleared on dismiss or on a successful send.
    var directTarget by remember { mutableStateOf<User?>(null) }
    var sendingRequest by remember { mutableStateOf(false) }
    // Bumped only by the error state's retry, so the search effect restarts even when the query is
    // unchanged.
    var retryTick by remember { mutableIntStateOf(0) }
    // Details keyed by user id, filled by the prefetch effect and by prepareAdd. Each update
    // assigns a new map, which is what triggers recomposition.
    var details by remember { mutableStateOf(mapOf<Long, UserDetail>()) }
    // Ids whose detail prepareAdd is fetching right now, used to ignore repeat taps on the same
    // row.
    var checking by remember { mutableStateOf(setOf<Long>()) }
    // Non-null while the answer dialog is open; it carries the detail so the dialog can show the
    // question.
    var questionTarget by remember { mutableStateOf<Pair<User, UserDetail>?>(null) }

    // Keyed on query and retryTick, so each keystroke cancels the running effect and starts a new
    // one. A cancel during the delay drops that search, so typing three letters within 350 ms
    // sends one request for the full text.
    LaunchedEffect(query, retryTick) {
        val value = query.trim()
        // A blank or whitespace-only query returns the screen to its initial prompt instead of
        // searching.
        if (value.isEmpty()) {
            results = emptyList<User>()
            error = null
            hasSearched = false
            return@LaunchedEffect
        }
        // Debounce typing before searching
        delay(350)
        // loading is set only after the delay, so the old results stay visible while the user is
        // still typing.
        loading = true
        error = null
        try {
            results = container.social.searchUsers(value)
            // hasSearched is set on both success and failure, which lets the branch below tell "no
            // hits" from "not searched yet".
            hasSearched = true
        } catch (e: Exception) {
            error = e.message ?: "搜索失败，请稍后重试"
            hasSearched = true
        } finally {
            loading = false
        }
    }

    // Runs each time a new result list is assigned. It fetches only the first 20 users that have
    // no cached detail, after a short pause, so a list that is quickly replaced is cancelled
    // before any request goes out.
    LaunchedEffect(results) {
        val missing = results
            .take(20)
            .filterNot { details.containsKey(it.id) }
        if (missing.isEmpty()) return@LaunchedEffect
        delay(300)
        // All detail requests run at once. runCatching turns a failed one into null, so one
        // failure doesn't throw out of awaitAll and lose the others.
        val loaded = coroutineScope {
            missing.map { user ->
                async {
                    runCatching { container.social.userDetail(user.id) }.getOrNull()
                }
            }.awaitAll()
        }
        // details is read after the awaits, so entries that prepareAdd added in the meantime are
        // kept. For a duplicate id, the fetched detail replaces the cached one.
        val merged = details + loaded.filterNotNull().associateBy { it.user.id }
        // Keep only the most recently added entries
        details = if (merged.size > DetailsCacheLimit) {
            // Map plus keeps insertion order, and an overwritten key keeps its old position, so
            // dropping from the front removes the oldest ids. Example: 190 cached plus 25 new
            // gives 215, so the first 15 are dropped.
            merged.entries.drop(merged.size - DetailsCacheLimit).associate { it.key to it.value }
        } else {
            merged
        }
    }

    fun send(target: User, message: String, answer: String? = null) {
        // Ignores a second send while one request is in flight, such as a double tap.
        if (sendingRequest) return
        sendingRequest = true
        scope.launch {
            try {
                container.social.sendFriendRequest(target.id, message, answer)
                // These run only on success: the user is marked pending and both dialogs close. On
                // failure the dialog stays open so the user can try again.
                pendingToAdd = pendingToAdd + target.id
                directTarget = null
                questionTarget = null
                launch { snackbar.showSnackbar("好友申请已发送") }
            } catch (e: Exception) {
                launch { snackbar.showSnackbar(e.message ?: "发送失败，请稍后重试") }
            } finally {
                // The snackbars run in their own coroutines, so the flag clears when the request ends, not
                // when the snackbar goes.
                sendingRequest = false
            }
        }
    }

    // A blocked user only gets a snackbar. Question and confirm modes (confirm = answer the question,
    // then the other side agrees) open the answer dialog, and every other mode, including verify,
    // opens the message dialog.
    fun handleAdd(user: User, detail: UserDetail) {
        when {
            detail.friendRequestsBlocked -> scope.launch {
                snackbar.showSnackbar("对方已禁止加好友")
            }
            detail.friendAddMode == "question" || detail.friendAddMode == "confirm" -> questionTarget = user to detail
            else -> directTarget = user
        }
    }

    // Uses the cached detail when there is one. Otherwise it fetches the detail once, caches it
    // and continues into handleAdd; a fetch error only shows a snackbar.
    fun prepareAdd(user: User) {
        details[user.id]?.let {
            handleAdd(user, it)
            return
        }

        // A repeat tap while the fetch runs does nothing, and meanwhile the row shows its checking
        // label in place of the button.
        if (user.id in checking) return
        checking = checking + user.id
        scope.launch {
            try {
                val fresh = container.social.userDetail(user.id)
                details = details + (user.id to fresh)
                handleAdd(user, fresh)
            } catch (e: Exception) {
                snackbar.showSnackbar(e.message ?: "获取验证方式失败")
            } finally {
                checking = checking - user.id
            }
        }
    }

    PageScaffold("添加好友", onBack = { nav.pop() }, snackbarHostState = snackbar) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                shape = RoundedCornerShape(16.dp),
                color = cardWhite
            ) {
                AppTextField(
                    value = query,
                    onValueChange = { query = it.take(100) },
                    placeholder = "输入橘子号或昵称",
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    leadingIcon = Icons.Outlined.PersonSearch
                )
            }

            when {
                // Branch order matters. Loading hides everything below it, an error wins over
                // stale results, and the no-results message shows only after a search has
                // finished.
                loading -> LoadingState()
                // Retrying bumps retryTick, which restarts the search effect for the current
                // query.
                error != null -> ErrorState(error!!, { retryTick++ })
                !hasSearched -> EmptyState(
                    icon = Icons.Outlined.PersonSearch,
                    title = "输入橘子号或昵称",
                    subtitle = "找到好友后可以发送添加申请"
                )
                results.isEmpty() -> EmptyState(
                    icon = Icons.Outlined.PersonSearch,
                    title = "没有找到相关用户",
                    subtitle = "换个橘子号或昵称试试"
                )
                else -> {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by user id. The pending flag merges three sources: the
                        // search result's own flag, the cached detail's flag and the ids sent from
                        // this screen.
                        items(results, key = { it.id }) { user ->
                            UserResultRow(
                                user = user,
                                detail = details[user.id],
                                pending = user.requestPending || details[user.id]?.requestPending == true || user.id in pendingToAdd,
                                checking = user.id in checking,
                                onClick = { nav.push(Route.UserProfile(user.id)) },
                                onAdd = { prepareAdd(user) }
                            )
                        }
                        item { Spacer(Modifier.height(24.dp)) }
                    }
                }
            }
        }
    }

    // Drawn after the scaffold so it sits over the page, and only while directTarget is set. The
    // message field starts with a fixed greeting.
    directTarget?.let { target ->
        InputDialog(
            title = "添加好友",
            initial = "我是橘子聊用户",
            placeholder = "填写验证语",
            confirmText = "发送",
            onDismiss = { directTarget = null },
            onConfirm = { message ->
                send(target, message)
            }
        )
    }

    // The answer dialog sends the same fixed greeting as the message dialog, with the typed answer
    // passed alongside it.
    questionTarget?.let { (target, detail) ->
        FriendAnswerDialog(
            question = detail.friendQuestion,
            sending = sendingRequest,
            onDismiss = { questionTarget = null },
            onConfirm = { answer ->
                send(target, "我是橘子聊用户", answer)
            }
        )
    }
}

/**
 * Draws one search hit. The avatar and the text column open the profile, and the trailing slot
 * shows the friend, pending, blocked or checking state, or else the add button.
 */
@Composable
private fun UserResultRow(
    user: User,
    detail: UserDetail?,
    pending: Boolean,
    checking: Boolean,
    onClick: () -> Unit,
    onAdd: () -> Unit
) {
    val blocked = detail?.friendRequestsBlocked == true
    val questionMode = detail?.friendAddMode == "question"
    // hint stays null until a detail is cached, for example for hits past the first 20. Such rows
    // still show the add button, and a tap then fetches the detail through prepareAdd.
    val hint = when {
        blocked -> "已禁止加好友"
        // A blank question falls back to a generic prompt to enter an answer.
        questionMode -> "验证问题：${detail?.friendQuestion.orEmpty().ifBlank { "请输入答案" }}"
        detail?.friendAddMode == "verify" -> "需要验证信息"
        detail?.friendAddMode == "confirm" -> "需要对方确认"
        detail != null -> "可直接添加"
        else -> null
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(
            url = user.avatar,
            name = user.displayName,
            size = 44.dp,
            rounded = 12.dp,
            modifier = Modifier.clickable { onClick() }
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).clickable { onClick() }) {
            Text(
                text = user.displayName,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = textMain,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "橘子号 ${user.orangeId}",
                fontSize = 11.sp,
                color = textSecondary
            )
            // The hint is hidden for friends and pending users, since their trailing label already
            // states their status.
            if (hint != null && !user.isFriend && !pending) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = hint,
                    fontSize = 10.sp,
                    color = if (blocked) danger else textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The first match wins: friend, then pending, then blocked, then checking, then the
        // button. So a friend who also blocks requests still shows as added.
        when {
            user.isFriend -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.Check,
                        null,
                        tint = textSecondary,
                        modifier = Modifier.size(14.dp)
                    )
                    Text("已添加", fontSize = 12.sp, color = textSecondary)
                }
            }
            pending -> Text("等待验证", fontSize = 12.sp, color = textSecondary)
            blocked -> Text("不可添加", fontSize = 12.sp, color = textSecondary)
            checking -> Text("查询中…", fontSize = 11.sp, color = textSecondary)
            else -> SmallActionButton(if (questionMode) "答题" else "添加", onAdd)
        }
    }
}

/**
 * Asks for the answer to the target's friend question and trims it before sending. The answer
 * state lives only while the dialog is composed, so each opening starts empty.
 */
@Composable
private fun FriendAnswerDialog(
    question: String,
    sending: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    var answer by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(answer.trim()) },
                enabled = answer.isNotBlank() && !sending
            ) {
                // The label color follows the button's enabled rule: the answer is not blank and
                // no request is in flight.
                Text("发送", color = if (answer.isNotBlank() && !sending) orange else textSecondary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = textSecondary) }
        },
        title = { Text("回答验证问题", fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                // A blank question shows a generic notice that a verification question is set.
                Text(
                    text = question.ifBlank { "对方设置了好友验证问题" },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(orange.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 11.dp, vertical = 9.dp),
                    fontSize = 14.sp,
                    color = textMain,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.height(12.dp))
                AppTextField(
                    value = answer,
                    onValueChange = { answer = it.take(100) },
                    placeholder = "输入你的答案",
                    singleLine = true
                )
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = cardWhite
    )
}
