/*
 * Shows one favorited chat message as a detail page, with a card for its type label and text, an
 * optional image preview, and copy and unfavorite actions. FavoriteDetailScreen derives everything
 * from item.message through contentText, messageTypeLabel and isImage. Copy and open-link feedback
 * goes through one shared SnackbarHostState and coroutine scope. Unfavoriting needs a confirm
 * dialog and a cancelling flag; on success the page pops itself, and on failure it shows a
 * snackbar.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FavoriteItem
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.dangerSoft
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---- 收藏详情 ----
@Composable
fun FavoriteDetailScreen(container: AppContainer, navigator: Navigator, item: FavoriteItem) {
    val m = item.message
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The safe cast yields null if the service is not a ClipboardManager; copy accepts a null
    // clipboard through its ?. call. The value is re-read only when context changes.
    val clipboard = remember(context) { context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager }
    // cancelling is true while an unfavorite request runs, and confirmCancel only controls whether
    // the dialog is shown.
    var cancelling by remember { mutableStateOf(false) }
    var confirmCancel by remember { mutableStateOf(false) }

    PageScaffold(
        title = "收藏详情",
        onBack = { navigator.pop() },
        snackbarHost = snackbar,
        actions = {
            TextButton(onClick = { copy(scope, snackbar, clipboard, contentText(m)) }) {
                Text("复制", color = orange)
            }
            TextButton(onClick = { confirmCancel = true }, enabled = !cancelling) {
                Text("取消收藏", color = danger)
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
        ) {
            // ── 信息卡片 ──
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 7.dp)) {
                    DetailLine("类型", messageTypeLabel(m))
                    DetailLine("内容", contentText(m))
                }
            }
            Spacer(Modifier.height(12.dp))
            // ── 内容与操作卡 ──
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column(Modifier.padding(16.dp)) {
                    // Only image-type messages that are not videos get a preview, and tapping it
                    // hands displayMedia to openUrl for an external viewer.
                    if (isImage(m)) {
                        FavoriteImage(m) { openUrl(context, scope, snackbar, m.displayMedia) }
                        Spacer(Modifier.height(12.dp))
                    }
                    Row {
                        DetailAction(
                            "复制内容",
                            onClick = { copy(scope, snackbar, clipboard, contentText(m)) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    // Placed after the scaffold so the dialog is drawn over the page content.
    if (confirmCancel) {
        ConfirmDialog(
            title = "取消收藏",
            body = "取消后该内容将从收藏列表移除，不影响原聊天记录。",
            confirmText = "取消收藏",
            danger = true,
            onDismiss = { confirmCancel = false },
            onConfirm = {
                confirmCancel = false
                if (cancelling) return@ConfirmDialog
                cancelling = true
                scope.launch {
                    // runCatching turns any exception from unfavoriteMessage into a failed result,
                    // so the flag below is reset on both paths.
                    val result = runCatching { container.chat.unfavoriteMessage(m.id) }
                    // Cleared before popping or showing the snackbar, so after a failure the
                    // top-bar button is enabled again for a retry.
                    cancelling = false
                    if (result.isSuccess) {
                        navigator.pop()
                    } else {
                        snackbar.showSnackbar("取消收藏失败")
                    }
                }
            },
        )
    }
}


// 操作按钮：普通操作橙色，破坏性操作红色。
@Composable
private fun DetailAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, destructive: Boolean = false) {
    // The fixed 40dp height with a 20dp corner radius gives a full pill shape; destructive picks
    // both the soft background and the text colour.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (destructive) dangerSoft else orangeSoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (destructive) danger else orange, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    // Labels sit in a fixed 66dp column, and the value takes the remaining width and wraps.
    Row(Modifier.fillMaxWidth().padding(top = 9.dp)) {
        Text(label, Modifier.width(66.dp), color = textSecondary, fontSize = 12.5.sp)
        // A blank value shows a dash rather than an empty row.
        Text(value.ifBlank { "—" }, Modifier.weight(1f), color = textMain, fontSize = 13.sp)
    }
}

@Composable
internal fun FavoriteImage(m: Message, onClick: () -> Unit) {
    val url = m.displayMedia
    // A blank media address shows a notice instead of an image, and there is then nothing to tap.
    if (url.isBlank()) {
        Text("图片已失效", color = textSecondary, fontSize = 13.sp)
        return
    }
    // Height is capped at 320dp, and Fit keeps the whole image visible at its aspect ratio inside
    // that box.
    AsyncImage(
        model = url,
        contentDescription = "收藏图片",
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentScale = ContentScale.Fit,
    )
}

private fun toast(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    // showSnackbar suspends until the message is dismissed, so each message gets its own coroutine
    // and the caller returns at once.
    scope.launch { snackbar.showSnackbar(text) }
}

internal fun copy(scope: CoroutineScope, snackbar: SnackbarHostState, clipboard: ClipboardManager?, text: String) {
    // Blank text writes nothing to the clipboard and only shows a notice.
    if (text.isBlank()) {
        toast(scope, snackbar, "没有可复制的内容")
        return
    }
    // Any exception from setPrimaryClip is swallowed, and the confirmation below is shown either
    // way.
    runCatching { clipboard?.setPrimaryClip(ClipData.newPlainText("收藏", text)) }
    toast(scope, snackbar, "已复制")
}

// 没有协议头的地址按 https 打开。
internal fun openUrl(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState, url: String) {
    val target = if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) "https://$url" else url
    // startActivity throws when no app can handle the view intent; that failure is turned into a
    // snackbar.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target))) }
        .onFailure { toast(scope, snackbar, "无法打开链接") }
}

/**
 * Both "image" and "video" types qualify unless isVideo() is true; for example, a "video" message
 * with isVideo() false still counts as an image here.
 */
internal fun isImage(m: Message): Boolean = (m.type == "image" || m.type == "video") && !m.isVideo()

private fun contentText(m: Message): String =
    when {
        // Only plain text that is not a card uses its raw content. Otherwise a non-blank
        // displayMedia wins, so copying an image copies its media address, and preview is the last
        // fallback.
        m.type == "text" && !m.isCard() -> m.content
        m.displayMedia.isNotBlank() -> m.displayMedia
        else -> m.preview
    }

internal fun messageTypeLabel(m: Message): String =
    when {
        // Order matters here: recall is checked first, so a recalled image is labelled as
        // recalled, and cards come before any type check.
        m.recalled -> "已撤回"
        m.isCard() -> "卡片消息"
        // An "image" message for which isVideo() is true is labelled as video before the plain
        // image case can match; unknown types fall through to the text label.
        m.type == "image" && m.isVideo() -> "视频"
        m.type == "image" -> "图片"
        m.type == "video" -> "视频"
        m.type == "voice" -> "语音"
        m.type == "system" -> "系统消息"
        else -> "文本"
    }
