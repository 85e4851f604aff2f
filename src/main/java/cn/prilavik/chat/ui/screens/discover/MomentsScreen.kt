/*
 * Shows the moments feed with its cover, likes, comments, deletions, number lookups and an overlay
 * of interaction notifications. MomentsScreen keeps all screen state in remembered MutableStates
 * and hands them to the helper functions below, which read and replace them. Three LaunchedEffects
 * drive loading: a first load, a reload on app events and paging when the last visible index
 * changes. User actions only record a target (the moment to comment on, the comment or moment to
 * delete, or a number choice), and that target brings up a dialog. Confirming the dialog clears
 * the target and launches a suspend helper that calls the repository and then assigns a new list
 * to moments.
 */
package cn.prilavik.chat.ui.screens.discover

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupSearchInfo
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.CompactPremiumBadges
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.CountBadge
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.InputDialog
import cn.prilavik.chat.ui.components.LinkifiedText
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumAvatar
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.CreamQuote
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.OrangeDeep
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.util.TimeFmt
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.material.icons.outlined.PhotoLibrary

/**
 * 朋友圈：封面（点按更换）、动态流（下拉刷新、滚动分页、收到动态事件时重新加载）、点赞、评论与回复、
 * 删除自己的评论或动态；右上角铃铛打开互动消息（带未读数），相机进入发表动态。
 */
@Composable
fun MomentsScreen(container: AppContainer, nav: Navigator) {
    val appState = container.appState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // me is kept as a State rather than delegated, because the State object itself is passed down
    // to MomentsListContent.
    val me = appState.user.collectAsStateWithLifecycle()
    val momentUnread by appState.momentNotificationUnread.collectAsStateWithLifecycle()

    val moments = remember { mutableStateOf<List<Moment>>(emptyList()) }
    // loading starts true so the first frame shows the spinner instead of the empty state.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // hasMore starts true so paging is allowed before the first page reports otherwise.
    val hasMore = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val coverUploading = remember { mutableStateOf(false) }
    val commentMoment = remember { mutableStateOf<Moment?>(null) }
    val replyComment = remember { mutableStateOf<MomentComment?>(null) }
    val deleteCommentTarget = remember { mutableStateOf<Pair<Moment, MomentComment>?>(null) }
    val deleteMomentTarget = remember { mutableStateOf<Moment?>(null) }
    val numberChoice = remember { mutableStateOf<NumberChoice?>(null) }
    val showNotifications = remember { mutableStateOf(false) }

    // 选封面：取消选择时清掉上传标记，选中后上传并更新资料。
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // On a picked image the upload runs in the screen's scope, and the coverUploading flag
            // is passed along to updateCover.
            scope.launch { updateCover(container, uri, snack, coverUploading) }
        } else {
            // A cancelled picker returns a null uri; pickCover raised the flag before launching,
            // so without this reset the cover would stay unclickable.
            coverUploading.value = false
        }
    }

    // 首次加载，并清掉发现页上的朋友圈小红点。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once while the screen stays in composition, not on every
        // recomposition.
        MomentsLoadAction(loading, container, snack, moments, hasMore, error)(this)
        appState.clearMomentDot()
    }
    // 有新动态 / 删除等事件（点赞除外）时重新加载。
    LaunchedEffect(Unit) {
        // Kept in its own LaunchedEffect so collecting events neither waits behind nor holds up
        // the first load.
        appState.events.collect(MomentEventCollector(container, snack, moments, hasMore, error))
    }
    // 滚到末尾时取下一页。
    LaunchedEffect(listState) {
        // Emits the index of the last visible item, or -1 before anything is laid out;
        // distinctUntilChanged passes on only index changes, not every layout pass.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect(MomentsLoadMoreCollector(moments, hasMore, loadingMore, container, snack, error))
    }

    // 互动消息：整页覆盖在朋友圈之上，关闭后回到原来的位置。
    if (showNotifications.value) {
        // The notifications page replaces the whole screen. The remembered state, the effects and
        // listState above stay alive, so closing it returns to the same scroll position.
        MomentNotificationsScreen(
            container = container,
            onClose = { showNotifications.value = false },
            onOpenMoment = { momentId ->
                showNotifications.value = false
                scope.launch {
                    // The cover is item 0, so a moment at list index i is lazy item i + 1.
                    val index = moments.value.indexOfFirst { it.id == momentId }
                    if (index >= 0) listState.animateScrollToItem(index + 1)
                    else snack.showSnackbar("动态已删除或不可见")
                }
            },
        )
        // Nothing below, including the scaffold and the dialogs, is composed while notifications
        // are shown.
        return
    }

    PageScaffold(
        title = "朋友圈",
        onBack = { nav.pop() },
        snackbarHostState = snack,
        actions = {
            IconButton(onClick = { showNotifications.value = true }) {
                Box {
                    MomentsScreenSlots.lambda_1()
                    // The offset pushes the badge past the bell's top-right corner.
                    CountBadge(
                        momentUnread,
                        Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-6).dp),
                    )
                }
            }
            IconButton(onClick = { nav.push(Route.PublishMoment) }, content = MomentsScreenSlots.lambda_2)
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(Bg)) {
            when {
                // The spinner and the error screen appear only while the list is empty, so
                // refreshes and paging over existing moments keep the list on screen.
                loading.value && moments.value.isEmpty() -> LoadingState()
                error.value != null && moments.value.isEmpty() -> ErrorState(
                    message = error.value!!,
                    onRetry = { scope.launch { MomentsLoadAction(loading, container, snack, moments, hasMore, error)(this) } },
                )
                else -> PullRefreshBox(
                    refreshing = refreshing.value,
                    onRefresh = { scope.launch { MomentsRefreshAction(refreshing, container, snack, moments, hasMore, error)(this) } },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    MomentsListContent(
                        listState = listState,
                        me = me,
                        coverPicker = coverPicker,
                        scope = scope,
                        container = container,
                        nav = nav,
                        context = context,
                        coverUploading = coverUploading,
                        moments = moments,
                        snack = snack,
                        commentMoment = commentMoment,
                        replyComment = replyComment,
                        deleteCommentTarget = deleteCommentTarget,
                        deleteMoment = deleteMomentTarget,
                        numberChoice = numberChoice,
                        loadingMore = loadingMore,
                        hasMore = hasMore,
                    )(this)
                    // Drawn inside PullRefreshBox, so pull-to-refresh still works when there are
                    // no moments.
                    if (!loading.value && moments.value.isEmpty()) {
                        Box(Modifier.fillMaxWidth().padding(top = 260.dp)) {
                            EmptyState(Icons.Outlined.PhotoLibrary, "还没有动态", subtitle = "点右上角相机，分享第一条动态")
                        }
                    }
                }
            }
        }
    }

    // 评论 / 回复输入
    commentMoment.value?.let { target ->
        val reply = replyComment.value
        // A blank submission returns before clearing the targets, so the dialog stays open. target
        // and reply are captured before the targets are cleared, so sendComment still receives
        // them.
        InputDialog(
            title = reply?.let { "回复 ${it.user.displayName}" } ?: "评论",
            placeholder = "说点什么…",
            onConfirm = { text ->
                if (text.isBlank()) return@InputDialog
                commentMoment.value = null
                replyComment.value = null
                scope.launch { sendComment(container, snack, moments, target, reply, text) }
            },
            onDismiss = { commentMoment.value = null; replyComment.value = null },
            confirmText = "发送",
        )
    }

    // 删除自己的评论
    deleteCommentTarget.value?.let { (moment, comment) ->
        ConfirmDialog(
            title = "删除评论",
            message = "确定删除这条评论吗？",
            confirmText = "删除",
            isDanger = true,
            onConfirm = {
                deleteCommentTarget.value = null
                scope.launch { removeComment(container, snack, moments, moment, comment) }
            },
            onDismiss = { deleteCommentTarget.value = null },
        )
    }

    // 删除自己的动态
    deleteMomentTarget.value?.let { moment ->
        ConfirmDialog(
            title = "删除动态",
            message = "删除后无法恢复，确定删除吗？",
            confirmText = "删除",
            isDanger = true,
            onConfirm = {
                deleteMomentTarget.value = null
                scope.launch { deleteMoment(container, moment, snack, moments) }
            },
            onDismiss = { deleteMomentTarget.value = null },
        )
    }

    // 号码同时对应用户和群时让用户选择
    numberChoice.value?.let { choice ->
        AlertDialog(
            onDismissRequest = { numberChoice.value = null },
            containerColor = CardWhite,
            title = { Text("号码 ${choice.number}", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
            text = { Text("该号码同时对应一位用户和一个群聊，请选择要打开的资料。", color = TextSecondary, fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = {
                    numberChoice.value = null
                    nav.push(Route.UserProfile(choice.user.id))
                }) { Text("用户：${choice.user.displayName}", color = OrangeDeep) }
            },
            dismissButton = {
                TextButton(onClick = {
                    numberChoice.value = null
                    openGroupTarget(container, nav, choice.group)
                }) { Text("群聊：${choice.group.name.ifBlank { "群聊" }}", color = OrangeDeep) }
            },
        )
    }
}

/** 默认封面渐变（未设置封面时显示）。 */
private val MomentsCoverBrush = Brush.linearGradient(listOf(Color(0xFFFFC16E), Color(0xFFFF8A1E), Color(0xFFF26A00)))

/**
 * 朋友圈封面：封面图（或默认渐变）、右下角头像与昵称；点按更换封面，上传中显示进度。
 */
@Composable
internal fun MomentsCover(me: User?, uploading: Boolean, onClick: () -> Unit) {
    // The outer box is 290dp with 14dp bottom padding, leaving 276dp, while the cover is 250dp.
    // The 68dp avatar, aligned bottom-end, therefore overlaps the cover by 42dp and hangs 26dp
    // below it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(290.dp)
            .padding(bottom = 14.dp),
    ) {
        // The click is disabled during an upload, which together with the guard in pickCover keeps
        // a second picker from opening.
        Box(
            Modifier
                .fillMaxWidth()
                .height(250.dp)
                .background(MomentsCoverBrush)
                .clickable(enabled = !uploading, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            val cover = me?.momentCover.orEmpty()
            // A non-blank cover URL is drawn over the gradient. The hint appears only when there
            // is no cover and no upload, and the progress pill overlays either case.
            if (cover.isNotBlank()) {
                AsyncImage(
                    model = cover,
                    contentDescription = "朋友圈封面",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (!uploading) {
                Text("点击更换封面", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            }
            if (uploading) {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                    Text("封面上传中…", color = Color.White, fontSize = 12.sp)
                }
            }
        }
        Row(
            Modifier.align(Alignment.BottomEnd).padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                me?.displayName.orEmpty(),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 34.dp),
            )
            Spacer(Modifier.width(12.dp))
            Avatar(
                url = me?.avatar.orEmpty(),
                name = me?.displayName.orEmpty(),
                size = 68.dp,
                shape = RoundedCornerShape(14.dp),
            )
        }
    }
}

/** 打开封面选择器；上传进行中时忽略。 */
internal fun pickCover(
    coverPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    coverUploading: MutableState<Boolean>,
) {
    // The flag is raised before launching, so the cover is disabled while the system picker is
    // open; the picker callback clears it on cancel.
    if (coverUploading.value) return
    coverUploading.value = true
    // ImageOnly limits the system picker to images.
    coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * 一条动态：作者（点头像看资料）、正文（链接 / 号码可点）、九宫格图片、点赞与评论、评论区。
 * 自己的动态显示删除按钮；点自己的评论删除，点别人的评论回复。
 */
@Composable
internal fun MomentCard(
    moment: Moment,
    currentUserId: Long,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onReply: (MomentComment) -> Unit,
    onDeleteComment: (MomentComment) -> Unit,
    onDelete: () -> Unit,
    onOpen: (Int) -> Unit,
    onOpenProfile: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onPickNumber: (String) -> Unit,
) {
    val author = moment.user
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = RoundedCornerShape(18.dp),
        color = CardWhite,
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PremiumAvatar(
                    url = author.avatar,
                    name = author.displayName,
                    size = 40.dp,
                    tier = author.activeVipLevel,
                    showRing = author.prettyId,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.clickable(onClick = onOpenProfile),
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PremiumName(
                            author.displayName,
                            author.activeVipLevel,
                            author.prettyId,
                            modifier = Modifier.weight(1f, fill = false).clickable(onClick = onOpenProfile),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Badges are shown only for a positive VIP level or a pretty id.
                        if (author.activeVipLevel > 0 || author.prettyId) {
                            Spacer(Modifier.width(4.dp))
                            CompactPremiumBadges(author.activeVipLevel, author.prettyId, author.orangeId)
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(TimeFmt.momentTime(moment.createdAt), color = TextSecondary, fontSize = 10.sp)
                }
                // The delete button appears only on the current user's own moments.
                if (author.id == currentUserId) {
                    IconButton(onClick = onDelete, modifier = Modifier.size(32.dp), content = MomentsScreenSlots.lambda_3)
                }
            }

            if (moment.text.isNotBlank()) {
                Spacer(Modifier.height(9.dp))
                LinkifiedText(
                    moment.text,
                    color = TextMain,
                    linkColor = OrangeDeep,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                    onOpenUrl = onOpenUrl,
                    onNumber = onPickNumber,
                )
            }

            if (moment.images.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                // onOpen receives the flat index of the tapped image.
                MomentImages(moment.images, onOpen)
            }

            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val likeColor = if (moment.liked) Orange else TextSecondary
                Row(
                    Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onLike)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (moment.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (moment.liked) "取消点赞" else "点赞",
                        tint = likeColor,
                        modifier = Modifier.size(17.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    // The like count animates whenever its value changes, including the optimistic
                    // change from toggleLike.
                    AnimatedContent(targetState = moment.likeCount, label = "likeCount", content = MomentsScreenSlots.lambda_4)
                }
                Row(
                    Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onComment)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.ChatBubbleOutline, contentDescription = "评论", tint = TextSecondary, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(4.dp))
                    // Shows the word "评论" when there are no comments, otherwise the count.
                    Text(if (moment.comments.isEmpty()) "评论" else "${moment.comments.size}", color = TextSecondary, fontSize = 11.sp)
                }
            }

            if (moment.comments.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(CreamQuote)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    // A tap on one of the user's own comments asks to delete it, and a tap on
                    // anyone else's opens a reply.
                    moment.comments.forEach { comment ->
                        val mine = comment.user.id == currentUserId
                        Text(
                            buildAnnotatedString {
                                withStyle(SpanStyle(color = OrangeDeep, fontWeight = FontWeight.Medium)) {
                                    append(comment.user.displayName)
                                }
                                val target = comment.replyToUser
                                // The "回复 name" part is added only when a reply target with a
                                // non-blank name exists; otherwise the line reads as a plain
                                // comment.
                                if (target != null && target.displayName.isNotBlank()) {
                                    append(" 回复 ")
                                    withStyle(SpanStyle(color = OrangeDeep, fontWeight = FontWeight.Medium)) {
                                        append(target.displayName)
                                    }
                                }
                                append("：")
                                append(comment.text)
                            },
                            color = TextMain,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { if (mine) onDeleteComment(comment) else onReply(comment) }
                                .padding(vertical = 3.dp),
                        )
                    }
                }
            }
        }
    }
}

/** 图片网格：单图大图，多图每行三张；点按打开对应序号的图片。 */
@Composable
private fun MomentImages(images: List<String>, onOpen: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // chunked(3) splits the images into rows of at most three, and index = row * 3 + col
        // recovers the flat index. With 5 images the second row holds images 3 and 4, so its
        // second cell opens index 4.
        images.chunked(3).forEachIndexed { row, rowImages ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                rowImages.forEachIndexed { col, url ->
                    val index = row * 3 + col
                    AsyncImage(
                        model = url,
                        contentDescription = "动态图片",
                        modifier = Modifier
                            .size(if (images.size == 1) 200.dp else 96.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Bg)
                            .clickable { onOpen(index) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}

/**
 * 加载动态流：reset 时取第一页并替换，否则以最后一条的 id 续取下一页。
 * 首次加载（first）且列表为空时把错误放进 error 由页面显示，其余情况用 snackbar 提示。
 */
internal suspend fun loadMoments(
    container: AppContainer,
    snack: SnackbarHostState,
    moments: MutableState<List<Moment>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    reset: Boolean,
    first: Boolean,
) {
    try {
        // Without reset, the last loaded id is the paging cursor. If the list is empty, the whole
        // function returns here without touching hasMore or error.
        val before = if (reset) null else (moments.value.lastOrNull()?.id ?: return)
        val page = container.moments.moments(before, 20)
        // A reset replaces the list, while paging appends the new page to the end.
        moments.value = if (reset) page.moments else moments.value + page.moments
        // An empty page ends paging even if the server says more exist.
        hasMore.value = page.hasMore && page.moments.isNotEmpty()
        // Any success clears an earlier error, so the error screen gives way to the list.
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val message = e.message ?: "加载失败，请稍后重试"
        // Only a first load into an empty list shows the full error screen. A failed refresh or
        // page leaves the list as it is and shows a snackbar.
        if (first && moments.value.isEmpty()) error.value = message else snack.showSnackbar(message)
    }
}

/** 点赞 / 取消点赞：先乐观更新，再以服务端结果为准，失败时还原。 */
internal fun toggleLike(
    scope: CoroutineScope,
    moments: MutableState<List<Moment>>,
    container: AppContainer,
    snack: SnackbarHostState,
    moment: Moment,
) {
    val wasLiked = moment.liked
    // The like is flipped optimistically and the count moved by one, clamped at zero; a liked
    // moment with a count of 0 unlikes to 0, not -1. If the moment is no longer in the list,
    // nothing changes.
    replaceMoment(moments, moment.copy(liked = !wasLiked, likeCount = (moment.likeCount + if (wasLiked) -1 else 1).coerceAtLeast(0)))
    scope.launch {
        try {
            val (liked, likeCount) = container.moments.toggleLike(moment.id)
            // The server's liked flag and count override the optimistic guess, and only those
            // fields change.
            setMomentLike(moments, moment.id, liked, likeCount)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The restore uses the values captured before the toggle, not whatever is in the list
            // now.
            setMomentLike(moments, moment.id, wasLiked, moment.likeCount)
            snack.showSnackbar(e.message ?: "操作失败")
        }
    }
}

/** 记下要删除的评论，由确认框执行删除。 */
internal fun deleteComment(
    deleteCommentTarget: MutableState<Pair<Moment, MomentComment>?>,
    moment: Moment,
    comment: MomentComment,
) {
    // Only records the target; the confirm dialog in MomentsScreen performs the actual deletion.
    deleteCommentTarget.value = moment to comment
}

/**
 * 动态正文里点到的号码：按号码查找，只有用户则打开资料，只有群则打开群，两者都有时让用户选择。
 */
internal fun openNumber(
    scope: CoroutineScope,
    container: AppContainer,
    nav: Navigator,
    snack: SnackbarHostState,
    numberChoice: MutableState<NumberChoice?>,
    value: String,
) {
    scope.launch {
        // A failed lookup shows a snackbar and ends the coroutine; cancellation is rethrown
        // instead.
        val result = try {
            container.social.lookup(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "查找失败")
            return@launch
        }
        val user = result.user
        val group = result.group
        when {
            // When the number matches both a user and a group, the choice dialog is shown instead
            // of navigating.
            user != null && group != null -> numberChoice.value = NumberChoice(value, user, group)
            user != null -> nav.push(Route.UserProfile(user.id))
            group != null -> openGroupTarget(container, nav, group)
            else -> snack.showSnackbar("未找到该号码对应的用户或群聊")
        }
    }
}

/** 已在群里（成员或有群会话）打开群资料，否则进入入群申请页。 */
private fun openGroupTarget(container: AppContainer, nav: Navigator, group: GroupSearchInfo) {
    // Searches the cached conversation list for this group's conversation. Its id, or null when
    // none is found, goes along to GroupInfo.
    val conv = container.appState.conversations.value.firstOrNull { it.isGroup() && it.groupId == group.id }
    if (group.isMember || conv != null) {
        nav.push(Route.GroupInfo(group.id, conv?.id))
    } else {
        nav.push(Route.GroupApply(group.id, group.name, group.prettyId, group.memberCount, group.requestPending))
    }
}

/** 发表评论或回复，成功后追加到对应动态。 */
private suspend fun sendComment(
    container: AppContainer,
    snack: SnackbarHostState,
    moments: MutableState<List<Moment>>,
    target: Moment,
    reply: MomentComment?,
    text: String,
) {
    try {
        // reply?.id is null for a top-level comment and the replied comment's id for a reply.
        val comment = container.moments.comment(target.id, text, reply?.id)
        // Appends the comment returned by the server; if the moment has left the list in the
        // meantime, the map changes nothing.
        moments.value = moments.value.map { if (it.id == target.id) it.copy(comments = it.comments + comment) else it }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "评论失败")
    }
}

/** 删除评论，成功后从对应动态中移除。 */
private suspend fun removeComment(
    container: AppContainer,
    snack: SnackbarHostState,
    moments: MutableState<List<Moment>>,
    moment: Moment,
    comment: MomentComment,
) {
    try {
        // The comment is removed locally only after the server call succeeds; a failure leaves it
        // shown and raises a snackbar.
        container.moments.deleteComment(moment.id, comment.id)
        moments.value = moments.value.map { m ->
            if (m.id == moment.id) m.copy(comments = m.comments.filterNot { it.id == comment.id }) else m
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "删除失败")
    }
}

/** 按 id 只改列表中该动态的点赞状态与点赞数，其余字段（如期间新增的评论）保持不变。 */
internal fun setMomentLike(moments: MutableState<List<Moment>>, id: Long, liked: Boolean, likeCount: Int) {
    moments.value = moments.value.map { if (it.id == id) it.copy(liked = liked, likeCount = likeCount) else it }
}

/** 按 id 替换列表中的动态（生成新列表以触发重组）；不在列表中则忽略。 */
private fun replaceMoment(moments: MutableState<List<Moment>>, moment: Moment) {
    val index = moments.value.indexOfFirst { it.id == moment.id }
    if (index < 0) return
    moments.value = moments.value.toMutableList().also { it[index] = moment }
}
