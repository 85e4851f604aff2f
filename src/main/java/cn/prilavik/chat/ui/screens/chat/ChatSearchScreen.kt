/*
 * Renders a search page for one conversation's chat history. The typed keyword drives a debounced
 * LaunchedEffect, which calls search. search writes results plus loading, failure and hasSearched
 * flags into state holders, and the screen reads those to choose between loading, error, hint,
 * empty and list views. Each hit row shows keyword matches in bold orange, ignoring case. Tapping
 * a row calls openHit, which asks AppState to highlight the message. It then trims the back stack
 * to an existing chat route for that conversation, or swaps the top route for a new one.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.MessageSearchHit
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.SearchField
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * 会话内聊天搜索：按关键词搜索当前会话的聊天记录，
 * 点击命中项后通过 AppState 请求高亮对应消息并跳转到所在会话。
 */
@Composable
fun ChatSearchScreen(
    container: AppContainer,
    nav: Navigator,
    conversationId: Long,
    groupId: Long? = null,
    subtitle: String = "",
) {
    val appState = container.appState
    val messageSnackbar = remember { SnackbarHostState() }
    var keyword by remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<MessageSearchHit>>(emptyList()) }
    val hasSearched = remember { mutableStateOf(false) }
    val searchFailed = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // A counter used only as a LaunchedEffect key, so bumping it from the error view reruns the
    // search with the same keyword.
    val retryTick = remember { mutableIntStateOf(0) }

    // 输入变化后 debounce 350ms 再执行 search；新的输入会取消尚未执行的搜索。
    LaunchedEffect(keyword, retryTick.intValue) {
        val q = keyword.trim()
        // A blank keyword skips the delay, so clearing the field resets the state at once. A retry
        // with a non-blank keyword still waits the 350ms.
        if (q.isNotEmpty()) delay(350)
        search(results, hasSearched, searchFailed, loading, container, conversationId, q)
    }

    // A caller-supplied subtitle wins, and the group or conversation fallback is used only when it
    // is blank.
    val pageSubtitle = subtitle.ifBlank {
        if (groupId != null) "只搜索当前群聊" else "搜索当前会话的全部聊天记录"
    }

    PageScaffold(
        title = "查找聊天记录",
        subtitle = pageSubtitle,
        snackbarHostState = messageSnackbar,
        onBack = { nav.pop() },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(bg),
        ) {
            // 搜索框
            Box(Modifier.background(cardWhite).padding(horizontal = 14.dp, vertical = 10.dp)) {
                SearchField(
                    value = keyword,
                    onChange = { keyword = it },
                    placeholder = "输入关键词",
                    autoFocus = true,
                )
            }

            Box(Modifier.fillMaxSize()) {
                val trimmed = keyword.trim()
                when {
                    // Branch order matters. The spinner shows only while no earlier hits exist, so
                    // a refresh keeps the old list on screen. A failure is shown only for a
                    // non-blank keyword; otherwise it falls through to the hint.
                    loading.value && results.value.isEmpty() -> LoadingState()
                    searchFailed.value && trimmed.isNotEmpty() -> ErrorState(
                        message = "搜索失败，请稍后重试",
                        onRetry = { retryTick.intValue++ },
                    )
                    trimmed.isEmpty() -> HintText(text = "输入关键词搜索本会话的聊天记录")
                    hasSearched.value && results.value.isEmpty() -> EmptyState(
                        icon = Icons.Outlined.SearchOff,
                        title = "没有找到相关聊天记录",
                        hint = "换个关键词试试",
                    )
                    else -> {
                        LazyColumn(Modifier.fillMaxSize()) {
                            item(key = "search-count") {
                                Text(
                                    text = "找到 ${results.value.size} 条相关聊天记录",
                                    color = textSecondary,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                )
                            }
                            // Keys combine conversation and message id, so equal message ids from
                            // different conversations still get distinct list keys.
                            items(
                                results.value,
                                key = { "${it.conversationId}-${it.message.id}" },
                            ) { hit ->
                                val searchKeyword = keyword.trim()
                                // Keyed on the hit and the navigation inputs, so each row keeps
                                // the same click lambda across recompositions until one of those
                                // changes.
                                val onHitClick = remember(conversationId, appState, nav, hit) {
                                    {
                                        openHit(
                                            conversationId = conversationId,
                                            appState = appState,
                                            navigator = nav,
                                            hit = hit,
                                        )
                                    }
                                }
                                SearchHitRow(
                                    hit = hit,
                                    keyword = searchKeyword,
                                    onClick = onHitClick,
                                )
                                HorizontalDivider(
                                    thickness = 0.5.dp,
                                    color = divider,
                                    modifier = Modifier.padding(start = 66.dp, end = 16.dp),
                                )
                            }
                            item(key = "search-bottom") {
                                Spacer(Modifier.height(20.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reports progress and outcome only through the four state holders the screen reads, so the order
 * of assignments below controls which view briefly shows.
 */
private suspend fun search(
    results: MutableState<List<MessageSearchHit>>,
    hasSearched: MutableState<Boolean>,
    searchFailed: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    container: AppContainer,
    conversationId: Long,
    keyword: String,
) {
    // A blank keyword clears results and every flag, which lets the screen fall back to the hint
    // text instead of an empty or error view.
    if (keyword.isBlank()) {
        results.value = emptyList()
        hasSearched.value = false
        searchFailed.value = false
        loading.value = false
            return
        }
    loading.value = true
    searchFailed.value = false
    // Any thrown error other than cancellation becomes an empty result plus searchFailed, so stale hits are never left
    // beside an error.
    val result = runCatching {
        // At most 30 hits are requested. A non-positive conversation id is passed as null rather
        // than as a filter value.
        container.chat.searchMessages(
            keyword = keyword,
            limit = 30,
            conversationId = conversationId.takeIf { it > 0L },
        )
    }
    // runCatching also catches coroutine cancellation. Rethrowing it means a search cancelled by
    // newer input, or by leaving the screen, writes no failure or results state.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    // On failure the list is emptied before searchFailed is set, so old hits never sit next to the
    // error. hasSearched is set afterwards and loading cleared last.
    results.value = result.getOrElse { emptyList() }
    searchFailed.value = result.isFailure
    hasSearched.value = true
    loading.value = false
}

private fun openHit(
    conversationId: Long,
    appState: AppState,
    navigator: Navigator,
    hit: MessageSearchHit,
) {
    // Uses the hit's own conversation when its id is positive, otherwise the conversation this
    // screen was opened for.
    val targetConversationId = hit.conversationId.takeIf { it > 0L } ?: conversationId
    // The highlight request is recorded before any navigation, so it is already in AppState when
    // the chat route becomes current.
    appState.requestMessageHighlight(targetConversationId, hit.message.id)
    // indexOfLast picks the chat entry for this conversation nearest the top of the stack.
    val existingChatIndex = navigator.stack.indexOfLast {
        it is Route.Chat && it.conversationId == targetConversationId
    }
    if (existingChatIndex >= 0) {
        // Pops until that chat entry is on top. For a stack of Home, Chat(5), Search with target
        // 5, the index is 1, so one pop leaves Home, Chat(5).
        while (navigator.stack.size > existingChatIndex + 1) {
            navigator.pop()
        }
    } else {
        // Pops the top entry and then pushes the chat route. For Home, Chat(5), Search with target
        // 7, this yields Home, Chat(5), Chat(7).
        navigator.pop()
        navigator.push(Route.Chat(targetConversationId))
    }
}

@Composable
private fun HintText(text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = text, color = textSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun SearchHitRow(hit: MessageSearchHit, keyword: String, onClick: () -> Unit) {
    val msg = hit.message
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Avatar(
            seed = msg.senderAvatar,
            fallbackText = msg.senderName,
            size = 38.dp,
            radius = 12.dp,
        )
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank sender label falls back to a generic word. Its weight uses fill=false,
                // so the name takes only the width it needs, up to the space beside the time.
                Text(
                    text = msg.senderLabel(hit.isGroup).ifBlank { "消息" },
                    color = textMain,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // This flexible spacer absorbs the leftover row width and pushes the timestamp to
                // the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    text = TimeFmt.listTime(msg.createdAt),
                    color = textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(3.dp))
            // A blank preview is replaced by placeholder text, which is highlighted against the
            // keyword like any other text.
            Text(
                text = highlight(msg.preview.ifBlank { "（无文字内容）" }, keyword),
                color = textMain,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 19.sp,
            )
        }
    }
}

/**
 * Appends unmatched runs as plain text and each match, case-insensitive, in bold orange. The
 * styled slice is taken from the original text, so its casing is kept. For example, "Hello hello"
 * with "lo" gives "Hel", styled "lo", " hel", styled "lo", then an empty tail.
 */
private fun highlight(text: String, keyword: String): AnnotatedString = buildAnnotatedString {
    if (keyword.isBlank()) { append(text); return@buildAnnotatedString }
    var index = 0
    // Looping while index is at most the length lets a match that ends the text still append its
    // empty remainder. The next indexOf then fails and breaks the loop.
    while (index <= text.length) {
        val hit = text.indexOf(keyword, index, ignoreCase = true)
        if (hit < 0) { append(text.substring(index)); break }
        append(text.substring(index, hit))
        val mark = pushStyle(SpanStyle(color = orange, fontWeight = FontWeight.SemiBold))
        // pop runs in finally, so even if substring throws, the highlight style is not left open
        // over the text appended after it.
        try { append(text.substring(hit, hit + keyword.length)) } finally { pop(mark) }
        index = hit + keyword.length
    }
}
