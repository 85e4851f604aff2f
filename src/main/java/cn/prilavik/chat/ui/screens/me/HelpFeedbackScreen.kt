/*
 * Builds the help and feedback page in Compose, with an accordion of common questions, a feedback
 * form of text plus up to six picked images, the user's past feedback with status and replies, and
 * contact actions. The screen composable owns all state as MutableState holders and passes them to
 * top-level helpers, which change them from coroutines in the screen's scope so the UI recomposes.
 * On first composition a LaunchedEffect reads the public config to decide whether the support row
 * shows, then loads the feedback history. Submitting uploads each image, submits the text with the
 * returned URLs, then clears the form and reloads the history through the same loader. The
 * submitting and connecting flags are set before each launch and cleared at its end, so repeated
 * taps are ignored.
 */
package cn.prilavik.chat.ui.screens.me

import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FeedbackItem
import cn.prilavik.chat.ui.components.CompactPremiumBadges
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.Pill
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.gold
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Enforced in two places: onValueChange truncates input to this length, and submitFeedback checks
 * the trimmed text against it again. The counter under the field shows the current length against
 * this value.
 */
private const val FEEDBACK_MAX_LENGTH = 1000
/**
 * Used three ways: as the picker's per-launch maximum, as the cap after merging new picks into the
 * list, and as the point at which the add tile is hidden.
 */
private const val FEEDBACK_MAX_IMAGES = 6
/**
 * Shared by the contact row text, copyEmail and the mailto URI in sendMail.
 */
private const val FEEDBACK_EMAIL = "feedback@mail.example"

// 常见问题列表（问题 + 解答）。
private val faqEntries = listOf(
    FaqEntry(
        "消息收发异常怎么办？",
        "请先检查网络是否正常，下拉刷新会话列表。发送失败的消息可点击红色感叹号重试；离线期间的消息会在重新连接后自动同步。",
    ),
    FaqEntry(
        "消息可以在多久内撤回？",
        "自己发送的消息可在 2 分钟内撤回，超过时限将无法撤回。撤回后对方会话中的消息会同步移除。",
    ),
    FaqEntry(
        "群聊人数上限是多少？",
        "普通群最多 200 人；超级群按会员等级为 1000–2000 人；至尊群最多 5000 人。具体上限以创建群时显示的数值为准。",
    ),
    FaqEntry(
        "靓号和会员如何购买？",
        "进入「我的 - 资产与商城」即可选购靓号或开通会员。会员按等级享受专属等级徽章、等级昵称色、好友上限与群人数上限提升、专属客服等权益；靓号还可获得专属红色昵称与号码徽章。到期后相关权益会失效，续费后恢复。",
    ),
    FaqEntry(
        "如何保护账号安全？",
        "不要向他人透露账号密码或验证码，不要安装非官方渠道的安装包。在公共设备登录后请及时退出，发现异常请立即修改密码并联系我们。",
    ),
)

// 帮助与反馈：常见问题 → 意见反馈 → 我的反馈 → 联系我们。
@Composable
fun HelpFeedbackScreen(container: AppContainer, nav: Navigator) {
    // Passed into the helpers for toasts, clipboard access and starting the mail activity.
    val context = LocalContext.current
    // Tied to this composition, so coroutines launched by the helpers are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Read only for the name and badges drawn on each history card.
    val me = container.appState.user.collectAsStateWithLifecycle()
    // 展开的常见问题下标（手风琴，同一时间只展开一条）。
    val expanded = rememberSaveable { mutableStateOf<Int?>(null) }
    // 客服会话开关：后台 publicConfig 决定。
    val supportEnabled = remember { mutableStateOf(false) }
    // 「联系客服」发起中，防重复点。
    val connecting = remember { mutableStateOf(false) }
    // 意见反馈：输入框 / 提交中 / 错误提示。
    val content = remember { mutableStateOf("") }
    // Held with remember rather than rememberSaveable, so unlike the expanded FAQ index, picked
    // images and the typed text do not survive activity recreation.
    val images = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }
    val submitError = remember { mutableStateOf<String?>(null) }
    // 历史反馈列表。
    val feedbacks = remember { mutableStateOf<List<FeedbackItem>>(emptyList()) }
    // Starts true so the loading text shows until the first fetch ends; loadFeedbacks sets it
    // false on both success and failure.
    val feedbacksLoading = remember { mutableStateOf(true) }
    // 反馈配图选择（相册多选，上限 6 张）。
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(FEEDBACK_MAX_IMAGES),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // New picks are appended, de-duplicated by URI string and capped, keeping the
            // earliest. Example: holding a,b,c,d and picking d,e,f gives a,b,c,d,d,e,f, then
            // a,b,c,d,e,f after distinctBy. Since each launch may return up to six, take is what
            // bounds the merged total.
            images.value = (images.value + uris).distinctBy { it.toString() }.take(FEEDBACK_MAX_IMAGES)
        }
    }
    // Keyed on Unit, so it runs once when the screen enters composition and not on recomposition.
    LaunchedEffect(Unit) {
        // An exception, a null config or a null flag all fall to false, keeping the support row
        // hidden; comparing with true handles the nullable Boolean.
        supportEnabled.value = runCatching { container.auth.publicConfig() }.getOrNull()?.customerServiceEnabled == true
        // showError is false, so a failed first load leaves the empty-history text without a
        // toast.
        loadFeedbacks(container, feedbacks, context, feedbacksLoading, showError = false)
    }
    PageScaffold(title = "帮助与反馈", onBack = { nav.pop() }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            // —— 常见问题 ——
            HelpSectionLabel("常见问题")
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column {
                // Tapping the open entry sets the index to null and tapping another replaces it.
                // Example: with entry 2 open, tapping 2 closes it and tapping 4 opens only 4.
                faqEntries.forEachIndexed { index, entry ->
                    HelpItem(
                        title = entry.question,
                        expanded = expanded.value == index,
                        body = entry.answer,
                        onClick = { expanded.value = if (expanded.value == index) null else index },
                    )
                }
                }
            }
            Spacer(Modifier.height(18.dp))
            // —— 意见反馈 ——
            HelpSectionLabel("意见反馈")
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    // Disabled while submitting, so the text cannot change between the trim in
                    // submitFeedback and the clear on success.
                    OutlinedTextField(
                        value = content.value,
                        onValueChange = { content.value = it.take(FEEDBACK_MAX_LENGTH) },
                        modifier = Modifier.fillMaxWidth().height(130.dp),
                        shape = RoundedCornerShape(12.dp),
                        enabled = !submitting.value,
                        placeholder = { Text("请描述你遇到的问题或建议，我们会第一时间处理", color = textSecondary, fontSize = 13.sp) },
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("反馈图片（选填）", color = textSecondary, fontSize = 11.sp)
                        Spacer(Modifier.weight(1f))
                        // Counts raw characters including surrounding whitespace, while submission
                        // measures the trimmed text.
                        Text("${content.value.length} / $FEEDBACK_MAX_LENGTH", color = textSecondary, fontSize = 11.sp)
                    }
                    // onRemove drops every URI equal to the tapped one; the merge step already
                    // keeps the list free of duplicate strings.
                    FeedbackImagePicker(
                        images = images.value,
                        enabled = !submitting.value,
                        onAdd = {
                            imagePicker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                        onRemove = { uri ->
                            images.value = images.value.filterNot { it == uri }
                        },
                    )
                    // Shows the last validation or submit failure message; submitFeedback clears
                    // it at the start of the next valid attempt.
                    submitError.value?.let {
                        Spacer(Modifier.height(2.dp))
                        Text(it, color = Color(0xFFE05757), fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Mirrors the empty check in submitFeedback: a blank text disables the button,
                    // so the empty-text error is only set if submitFeedback is reached by another
                    // path.
                    val canSubmit = !submitting.value && content.value.isNotBlank()
                    Button(
                        onClick = {
                            submitFeedback(scope, submitting, content, submitError, container, images, context, feedbacks, feedbacksLoading)
                        },
                        enabled = canSubmit,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = orange),
                    ) {
                        Text(if (submitting.value) "提交中…" else "提交反馈")
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // —— 我的反馈（历史记录 + 后台回复）——
            HelpSectionLabel("我的反馈")
            // Loading wins over empty, so the no-feedback text appears only after the first fetch
            // finishes. A reload after submission does not set loading back to true, so the old
            // list stays visible until the new one arrives.
            when {
                feedbacksLoading.value -> Text(
                    "加载中…",
                    color = textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                )
                feedbacks.value.isEmpty() -> Text(
                    "还没有提交过反馈",
                    color = textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                )
                else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Every card gets the current user's name and badges, not per-item author
                    // data; a missing or blank name falls back to the default label.
                    feedbacks.value.forEach { item ->
                        FeedbackCard(
                            item = item,
                            nickname = me.value?.displayName.orEmpty().ifBlank { "我" },
                            vipLevel = me.value?.activeVipLevel ?: 0,
                            prettyId = me.value?.prettyId == true,
                            orangeId = me.value?.orangeId.orEmpty(),
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // —— 联系我们 ——
            HelpSectionLabel("联系我们")
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column {
                // Hidden until the public config turns support on.
                if (supportEnabled.value) {
                    HelpItem(
                        title = "联系客服",
                        body = "点击与官方客服会话，问题将由客服团队排队响应。",
                        actionLabel = if (connecting.value) "连接中…" else "联系",
                        onClick = { contactSupport(scope, connecting, container, nav, context) },
                    )
                }
                HelpItem(
                    title = "反馈邮箱",
                    body = FEEDBACK_EMAIL,
                    actionLabel = "复制",
                    onClick = { copyEmail(context) },
                )
                HelpItem(
                    title = "问题反馈",
                    body = "或将问题描述连同截图发送至上方邮箱。",
                    actionLabel = "前往",
                    onClick = { sendMail(context) },
                )
                }
            }
            Spacer(Modifier.height(14.dp))
            Text("橘子聊 v3.1.3", color = textSecondary, fontSize = 11.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
        }
    }
}

/** 反馈配图选择行：缩略图 + 删除角标 + 「添加」按钮（上限 [FEEDBACK_MAX_IMAGES] 张）。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FeedbackImagePicker(images: List<Uri>, enabled: Boolean, onAdd: () -> Unit, onRemove: (Uri) -> Unit) {
    // Wraps the 64dp tiles onto new lines when they exceed the row width.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        images.forEach { uri ->
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(bg)) {
                AsyncImage(model = uri, contentDescription = "反馈图片", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                // The remove badge is disabled while submitting, so the image list cannot change
                // during upload.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(3.dp).size(18.dp)
                        .background(Color(0x99000000), CircleShape).clickable(enabled = enabled) { onRemove(uri) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "移除", tint = cardWhite, modifier = Modifier.size(12.dp))
                }
            }
        }
        // The add tile is shown only below the cap; with six images only thumbnails remain.
        if (images.size < FEEDBACK_MAX_IMAGES) {
            Box(
                Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(bg)
                    .border(1.dp, divider, RoundedCornerShape(10.dp)).clickable(enabled = enabled, onClick = onAdd),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Add, contentDescription = "添加图片", tint = textSecondary, modifier = Modifier.size(22.dp))
            }
        }
    }
}

/** 单条历史反馈：状态标签 + 内容 + 配图 + 后台回复 + 提交时间。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FeedbackCard(item: FeedbackItem, nickname: String, vipLevel: Int, prettyId: Boolean, orangeId: String) {
    // Maps the raw server status to a label and colour before layout.
    val (statusLabel, statusColor) = feedbackStatus(item.status)
    Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 反馈人真实昵称（等级色/靓号/徽章）；无头像（反馈条不带头像）。
                PremiumName(nickname, vipLevel, prettyId, Modifier.weight(1f, fill = false), color = textMain, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // Badges are drawn only for a VIP level above zero or a pretty id.
                if (vipLevel > 0 || prettyId) {
                    Spacer(Modifier.width(4.dp))
                    CompactPremiumBadges(vipLevel, prettyId, orangeId)
                }
                // The weighted spacer pushes the status pill to the end; the name uses fill =
                // false so it takes only the width it needs and shrinks with one line when long.
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Pill(statusLabel, color = statusColor, bg = orangeSoft)
            }
            Spacer(Modifier.height(6.dp))
            Text(item.content, color = textMain, fontSize = 13.sp, lineHeight = 19.sp)
            if (item.images.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item.images.forEach { url ->
                        AsyncImage(model = url, contentDescription = "反馈图片", contentScale = ContentScale.Crop, modifier = Modifier.size(58.dp).clip(RoundedCornerShape(8.dp)).background(bg))
                    }
                }
            }
            // The reply block appears only when the reply has non-whitespace text.
            if (item.reply.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Surface(shape = RoundedCornerShape(10.dp), color = orangeSoft.copy(alpha = 0.55f)) {
                    Text(item.reply, color = textMain, fontSize = 12.5.sp, modifier = Modifier.padding(10.dp))
                }
            }
            Spacer(Modifier.height(6.dp))
            // A createdAt of zero or below is treated as missing and no time is shown.
            if (item.createdAt > 0) {
                Text(TimeFmt.fullTime(item.createdAt), color = textSecondary, fontSize = 10.5.sp)
            }
        }
    }
}

/** 反馈状态标签（pending/processing/replied/closed）。 */
@Composable
private fun feedbackStatus(raw: String): Pair<String, Color> = when {
    // Matching ignores case, and several raw values share one label. Example: "Resolved" or
    // "handled" both yield the replied label in gold. A blank status counts as pending, and any
    // unknown value is shown as-is in the secondary colour.
    raw.equals("pending", ignoreCase = true) -> "待处理" to textSecondary
    raw.equals("processing", ignoreCase = true) -> "处理中" to orange
    raw.equals("replied", ignoreCase = true) || raw.equals("handled", ignoreCase = true) || raw.equals("resolved", ignoreCase = true) -> "已回复" to gold
    raw.equals("closed", ignoreCase = true) || raw.equals("rejected", ignoreCase = true) -> "已关闭" to textSecondary
    raw.isBlank() -> "待处理" to textSecondary
    else -> raw to textSecondary
}

@Composable
private fun HelpSectionLabel(text: String) {
    // Shared heading for each of the four page sections.
    Text(text, color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 5.dp, bottom = 8.dp))
}

/** 拉取历史反馈列表；[showError] 为 true 且列表为空时提示加载失败。 */
private suspend fun loadFeedbacks(
    container: AppContainer,
    feedbacks: MutableState<List<FeedbackItem>>,
    context: android.content.Context,
    loading: MutableState<Boolean>,
    showError: Boolean,
) {
    // On failure the current list is kept unchanged; the toast appears only when showError is set
    // and the list is still empty. The loading flag is cleared whatever the outcome.
    runCatching { container.feedback.list() }
        .onSuccess { feedbacks.value = it }
        .onFailure { if (showError && feedbacks.value.isEmpty()) showCreamToast(context, it.message ?: "反馈记录加载失败") }
    loading.value = false
}

/** 联系客服：发起与官方客服的专属会话并进入。 */
internal fun contactSupport(
    scope: kotlinx.coroutines.CoroutineScope,
    connecting: MutableState<Boolean>,
    container: AppContainer,
    navigator: Navigator,
    context: android.content.Context,
) {
    // The flag is set synchronously before launching, so a second tap arriving before the
    // coroutine runs returns here.
    if (connecting.value) return
    connecting.value = true
    scope.launch {
        runCatching {
            // The conversation is stored in the local chat data before navigation, so the chat
            // route can find it by its id.
            val conversation = container.social.supportConversation()
            container.chat.upsertConversation(conversation)
            conversation
        }
            .onSuccess { conversation ->
                navigator.push(Route.Chat(conversation.id))
            }
            .onFailure { showCreamToast(context, it.message ?: "客服连接失败，请稍后重试") }
        // Reset after both success and failure so the row can be tapped again.
        connecting.value = false
    }
}

/** 复制反馈邮箱到剪贴板。 */
internal fun copyEmail(context: android.content.Context) {
    // Cast to the framework ClipboardManager to set a plain-text clip.
    val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("反馈邮箱", FEEDBACK_EMAIL))
    showCreamToast(context, "反馈邮箱已复制")
}

/** 唤起邮件客户端发送反馈。 */
internal fun sendMail(context: android.content.Context) {
    // ACTION_SENDTO with a mailto URI limits handlers to mail apps. The body starts with blank
    // lines for the user's text, followed by the app version, device model and Android release.
    val intent = android.content.Intent(
        android.content.Intent.ACTION_SENDTO,
        android.net.Uri.parse("mailto:$FEEDBACK_EMAIL"),
    ).apply {
        putExtra(android.content.Intent.EXTRA_SUBJECT, "橘子聊问题反馈（v3.1.3）")
        putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n---\n版本：v3.1.3 (50)\n机型：${Build.MODEL}\n系统：Android ${Build.VERSION.RELEASE}")
    }
    // When no app handles the intent, startActivity throws; the failure is caught and a toast
    // shown instead.
    runCatching { context.startActivity(intent) }
        .onFailure { showCreamToast(context, "未找到可用的邮件应用") }
}

/** 提交反馈：校验 → 上传配图 → 提交 → 清空输入并刷新列表。 */
internal fun submitFeedback(
    scope: kotlinx.coroutines.CoroutineScope,
    submitting: MutableState<Boolean>,
    content: MutableState<String>,
    submitError: MutableState<String?>,
    container: AppContainer,
    images: MutableState<List<Uri>>,
    context: android.content.Context,
    feedbacks: MutableState<List<FeedbackItem>>,
    feedbacksLoading: MutableState<Boolean>,
) {
    // Returns early while a submission is in flight.
    if (submitting.value) return
    // Validation and sending both use the trimmed text, so leading and trailing whitespace is
    // never sent.
    val text = content.value.trim()
    if (text.isEmpty()) {
        submitError.value = "请填写反馈内容"
        return
    }
    // Input is already truncated by the field, so this catches only text set by other paths.
    // Example: 1001 trimmed characters set the limit message and stop here.
    if (text.length > FEEDBACK_MAX_LENGTH) {
        submitError.value = "反馈内容最多 $FEEDBACK_MAX_LENGTH 字"
        return
    }
    // Clears the old error and marks submitting before launching, which disables the field, the
    // image tiles and the button at once.
    submitError.value = null
    submitting.value = true
    scope.launch {
        runCatching {
            // 先逐张上传配图，再一并提交反馈。
            val urls = images.value.map { uri -> container.media.uploadImage(uri) }
            container.feedback.submit(text, urls)
        }.onSuccess {
            // The form is cleared only on success, so a failed attempt can be retried unchanged.
            content.value = ""
            images.value = emptyList()
            showCreamToast(context, "反馈已提交，感谢你的建议")
            // Reloads silently; a failed refresh keeps the previous list.
            loadFeedbacks(container, feedbacks, context, feedbacksLoading, showError = false)
        }.onFailure { submitError.value = it.message ?: "提交失败，请稍后重试" }
        // Reset on both paths so the form becomes editable again.
        submitting.value = false
    }
}
