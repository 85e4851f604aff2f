/*
 * Shows a group's notice to every member and lets the owner and admins edit its text and up to
 * nine images. GroupNoticeScreen keeps all page state in remembered MutableStates and hands those
 * same holders to the helpers, so loadGroupNotice, startEdit and saveGroupNotice change what is
 * drawn by writing to them. Loading runs once per groupId and again when app events arrive.
 * startEdit copies the current notice into the draft states and turns on editing, and the editor
 * changes only the drafts. saveGroupNotice then sends the drafts, leaves edit mode and reloads,
 * while picked images go to pickImages together with the uploading flag and the draft image list.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LinkifiedText
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.SmallActionButton
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 群公告最多的图片数。 */
private const val NOTICE_IMAGE_LIMIT = 9

/**
 * 群公告：所有成员可看（文字中的链接、电话可点，最多 9 张图片可放大），群主和管理员可编辑文字与图片。
 */
@Composable
fun GroupNoticeScreen(container: AppContainer, nav: Navigator, groupId: Long) {
    val appState = container.appState
    // One snackbar host is shared by the scaffold and every helper below, so messages from
    // loading, saving, links and dialling all appear in the same place.
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The signed-in user is read only to check ownership in isManager; it is collected with the
    // lifecycle, so updates stop while the screen is stopped.
    val me by appState.user.collectAsStateWithLifecycle()

    // These holders use remember rather than rememberSaveable, so the loaded detail, the edit mode
    // and any unsaved draft are reset when the activity is recreated.
    val detail = remember { mutableStateOf<GroupDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val draftText = remember { mutableStateOf("") }
    val draftImages = remember { mutableStateOf<List<String>>(emptyList()) }

    val d = detail.value
    // Manager rights come from the server flag or from the current user owning the group. The !!
    // is needed because a delegated property cannot be smart-cast after the null check.
    val isManager = d != null && (d.isManager || (me != null && d.group.ownerId == me!!.id))
    val banned = d?.group?.banned == true

    // The system picker is capped at nine images per pick, but the free room is measured against
    // the draft only when the result comes back.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(NOTICE_IMAGE_LIMIT),
    ) { picked ->
        if (picked.isEmpty()) return@rememberLauncherForActivityResult
        // For example, with 7 images in the draft and 4 picked, room is 2: the limit snackbar is
        // shown and only the first 2 picked images are uploaded. When room is 0, only the snackbar
        // appears.
        val room = NOTICE_IMAGE_LIMIT - draftImages.value.size
        scope.launch {
            if (picked.size > room) ImageLimitSnackbar(snack).invoke()
            if (room > 0) pickImages(picked.take(room), snack, uploading, container, draftImages)
        }
    }

    // Both effects are keyed on groupId, so opening another group cancels the old load and event
    // collection and starts new ones. The collector keeps running for as long as the screen is
    // composed.
    LaunchedEffect(groupId) { GroupNoticeLoad(loading, container, groupId, snack, detail, error)() }
    LaunchedEffect(groupId) { appState.events.collect(GroupNoticeCollector(groupId, container, snack, detail, error)) }

    // Back from the editor only leaves edit mode. The draft is not saved, and startEdit overwrites
    // it from the current notice the next time.
    PageScaffold(
        title = if (editing.value) "编辑群公告" else "群公告",
        onBack = { if (editing.value) editing.value = false else nav.pop() },
        actions = {
            GroupNoticeActions(
                scope, container, groupId, appState, isManager, banned, d, editing, saving, uploading, snack,
                draftText, draftImages, detail, error,
            ).invoke(this)
        },
        snackbarHostState = snack,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The order of these branches matters. The spinner and the error page appear only
            // while no detail exists, so a later reload or failure keeps the loaded notice on
            // screen. If there is no detail and neither state applies, nothing is drawn.
            when {
                loading.value && d == null -> LoadingState()
                error.value != null && d == null -> ErrorState(
                    message = error.value.orEmpty(),
                    onRetry = { scope.launch { GroupNoticeLoad(loading, container, groupId, snack, detail, error)() } },
                )
                d == null -> Unit
                editing.value -> NoticeEditor(
                    text = draftText.value,
                    onTextChange = { draftText.value = it.take(2000) },
                    images = draftImages.value,
                    uploading = uploading.value,
                    enabled = !saving.value,
                    onAddImages = {
                        if (draftImages.value.size >= NOTICE_IMAGE_LIMIT) {
                            // A full draft never opens the picker; the limit message is launched
                            // in the screen scope because this click handler is not a coroutine.
                            scope.launch { ImageLimitSnackbar(snack).invoke() }
                        } else {
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                    },
                    onRemoveImage = { url -> draftImages.value = draftImages.value - url },
                )
                else -> with(GroupNoticeBoxContent(d, isManager && !banned, nav, context, scope, draftText, draftImages, editing, snack)) {
                    Content()
                }
            }
        }
    }
}

/**
 * 加载群详情（公告在群资料里）。[forceActive] 为 true（进入页面、重试）时失败写入错误，已有内容时再弹提示；
 * 事件触发的重载传 false。
 */
internal suspend fun loadGroupNotice(
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    detail: MutableState<GroupDetail?>,
    error: MutableState<String?>,
    forceActive: Boolean,
) {
    try {
        // On success the new detail replaces the old one and any earlier error is cleared, so an
        // error page left over from a failed first load goes away.
        detail.value = container.social.groupDetail(groupId)
        error.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the screen or changing groupId stops the load,
        // instead of the cancellation being shown as a load error.
        throw e
    } catch (e: Exception) {
        // When forceActive is false, a failure changes nothing: the previous detail and error stay
        // as they were, and no message appears.
        if (forceActive) {
            val msg = e.message ?: "加载失败，请稍后重试"
            error.value = msg
            // The snackbar is used only when content is already visible. With no detail, the
            // ErrorState page shows this same message instead.
            if (detail.value != null) snack.showSnackbar(msg)
        }
    }
}

/** 以当前公告为草稿进入编辑。 */
internal fun startEdit(
    draftText: MutableState<String>,
    draftImages: MutableState<List<String>>,
    editing: MutableState<Boolean>,
    detail: GroupDetail,
) {
    draftText.value = detail.group.notice
    // Stored images beyond the limit are dropped from the draft, so the editor's count never
    // starts above nine and the picker's room stays at zero or more.
    draftImages.value = detail.group.noticeImages.take(NOTICE_IMAGE_LIMIT)
    editing.value = true
}

/** 保存公告文字与图片；成功后退出编辑并重载。上传进行中或保存中时忽略。 */
internal fun saveGroupNotice(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    draftText: MutableState<String>,
    draftImages: MutableState<List<String>>,
    appState: AppState,
    detail: MutableState<GroupDetail?>,
    error: MutableState<String?>,
    editing: MutableState<Boolean>,
) {
    // Saving is refused while an upload is running, since the upload would still add URLs to
    // draftImages after the request had been sent.
    if (saving.value || uploading.value) return
    // The flag is set before the coroutine starts, so a second tap in the same frame already hits
    // the guard above.
    saving.value = true
    scope.launch {
        try {
            // Only the text is trimmed; the image URLs are sent in draft order, exactly as they
            // are.
            container.social.updateGroup(groupId, notice = draftText.value.trim(), noticeImages = draftImages.value)
            // Edit mode ends before the reload, and the reload passes false, so a failed refresh
            // leaves the old notice on screen and does not turn a successful save into an error.
            editing.value = false
            loadGroupNotice(container, groupId, snack, detail, error, false)
            // A failure while refreshing conversations is swallowed, so it cannot reach the catch
            // below and report the save as failed.
            runCatching { appState.refreshConversations() }
            snack.showSnackbar("群公告已更新")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When the save fails, editing stays on and both drafts are kept, so the user can try
            // again without losing the text.
            snack.showSnackbar(e.message ?: "保存失败，请稍后重试")
        } finally {
            // The saving flag is cleared on every exit, including cancellation, so the editor is
            // enabled again.
            saving.value = false
        }
    }
}

/** 在浏览器中打开链接（缺协议时补 https）。 */
internal fun openUrl(context: Context, scope: CoroutineScope, snack: SnackbarHostState, url: String) {
    val target = if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) "https://$url" else url
    // runCatching catches the failure when no app can open the URL, and the snackbar is launched
    // because showSnackbar suspends. The new-task flag lets the intent start from a context that
    // is not an activity.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { scope.launch { snack.showSnackbar("无法打开链接") } }
}

/** 打开拨号盘并填入号码。 */
internal fun dial(context: Context, scope: CoroutineScope, snack: SnackbarHostState, number: String) {
    // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { scope.launch { snack.showSnackbar("无法拨打电话") } }
}

/** 公告展示：文字（链接 / 电话可点）+ 图片宫格；没有公告时管理员可直接去编辑。 */
@Composable
internal fun NoticeDisplay(
    detail: GroupDetail,
    isManager: Boolean,
    onEdit: () -> Unit,
    onImage: (Int) -> Unit,
    onOpenUrl: (String) -> Unit,
    onDial: (String) -> Unit,
) {
    val g = detail.group
    // Whitespace-only text with no images counts as empty. Managers then get a button that calls
    // onEdit, while other members see only the title.
    if (g.notice.isBlank() && g.noticeImages.isEmpty()) {
        EmptyState(
            icon = Icons.Outlined.Campaign,
            title = "暂无群公告",
            subtitle = if (isManager) "发布公告让所有成员看到" else null,
            actionText = if (isManager) "发布公告" else null,
            onAction = if (isManager) onEdit else null,
        )
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
    ) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cardWhite).padding(16.dp)) {
            // A timestamp of zero or less is treated as never updated, and the line is left out.
            if (g.noticeUpdatedAt > 0) {
                Text("更新于 ${TimeFmt.fullTime(g.noticeUpdatedAt)}", color = textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
            }
            if (g.notice.isNotBlank()) {
                LinkifiedText(
                    text = g.notice,
                    color = textMain,
                    linkColor = orange,
                    fontSize = 15.sp,
                    lineHeight = 23.sp,
                    onOpenUrl = onOpenUrl,
                    onNumber = onDial,
                )
            }
            if (g.noticeImages.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // Passing null for onRemove makes the grid read-only, and taps report the image
                // index through onImage.
                ImageGrid(g.noticeImages, onImage = onImage, onRemove = null)
            }
        }
    }
}

/** 公告编辑：文字输入 + 图片宫格（可删）+ 添加图片。 */
@Composable
private fun NoticeEditor(
    text: String,
    onTextChange: (String) -> Unit,
    images: List<String>,
    uploading: Boolean,
    enabled: Boolean,
    onAddImages: () -> Unit,
    onRemoveImage: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppTextField(
            value = text,
            onValueChange = onTextChange,
            placeholder = "输入群公告内容",
            singleLine = false,
            minLines = 6,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
        )
        // The counter counts the characters of the current text, which onTextChange already limits
        // to 2000.
        Text("${text.length} / 2000", color = textSecondary, fontSize = 12.sp)
        // While saving, the delete buttons are hidden by passing null, and tapping an image in the
        // editor does nothing.
        if (images.isNotEmpty()) ImageGrid(images, onImage = {}, onRemove = if (enabled) onRemoveImage else null)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled while saving or uploading, and otherwise its label shows the
            // draft count against the limit, for example 3/9.
            SmallActionButton(
                if (uploading) "上传中…" else "添加图片（${images.size}/$NOTICE_IMAGE_LIMIT）",
                onAddImages,
                enabled = enabled && !uploading,
                primary = false,
            )
            if (uploading) {
                Spacer(Modifier.size(8.dp))
                CircularProgressIndicator(Modifier.size(16.dp), color = orange, strokeWidth = 2.dp)
            }
        }
    }
}

/** 三列图片宫格；onRemove 不为空时每张右上角可删。 */
@Composable
private fun ImageGrid(images: List<String>, onImage: (Int) -> Unit, onRemove: ((String) -> Unit)?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // withIndex runs before chunked, so each image keeps its place in the whole list. With 7
        // images the rows hold 3, 3 and 1 images, and tapping the last one reports index 6.
        images.withIndex().chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { (index, url) ->
                    Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(orangeSoft)) {
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize().clickable { onImage(index) },
                        )
                        if (onRemove != null) {
                            // The delete button is drawn after the image, so it sits on top in the
                            // corner and receives the tap instead of the image's click.
                            Box(
                                Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp).clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.5f)).clickable { onRemove(url) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Filled.Close, contentDescription = "删除", tint = Color.White, modifier = Modifier.size(14.dp))
                            }
                        }
                    }
                }
                // Short rows are padded with spacers of equal weight, so a last row with one image
                // still uses a third of the width per cell, just like the full rows.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
