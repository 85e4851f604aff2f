/*
 * Shows one user's moments as a read-only feed: a header with cover and profile, then paged moment
 * cards where the viewer can like, comment, reply and open images full screen. The overlay keeps
 * all screen state in remembered MutableStates. loadUserMoments fills or extends the list for the
 * first load, pull-to-refresh and scroll paging, and replaceMoment and setMomentLike swap single
 * moments in place. One effect runs the first load, and a second watches the last visible row to
 * request the next page. Returning early for the image viewer hides the feed and the comment
 * dialog while it is open.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.CompactPremiumBadges
import cn.prilavik.chat.ui.components.InputDialog
import cn.prilavik.chat.ui.components.PremiumAvatar
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.screens.discover.setMomentLike
import cn.prilavik.chat.ui.screens.media.ImageViewerScreen
import cn.prilavik.chat.ui.theme.AppRadius
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.isDark
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// 封面默认渐变
private val MomentHeroBrush = Brush.linearGradient(
    listOf(
        Color(0xFFFFC16E),
        Color(0xFFFF8A1E),
        Color(0xFFF26A00)
    )
)

// 评论区背景
private val CommentBg: Color
    /**
     * The getter is read during each composition, so the colour follows the current isDark value
     * instead of being fixed when first used.
     */
    @Composable get() = Color(if (isDark) 0xFF26221E else 0xFFF7F4EF)

/// 用户的朋友圈动态 — 只读视图（可点赞/评论，不可发布）
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserMomentsOverlay(
    container: AppContainer,
    user: User,
    onClose: () -> Unit
) {
    // The moment list is replaced as a whole, never mutated, so each new list assigned here
    // triggers recomposition of the LazyColumn.
    val moments = remember { mutableStateOf<List<Moment>>(emptyList()) }
    // True only until the first load finishes; it stops the empty-state text from flashing before
    // any data has arrived.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    // Becomes true only after a page reports more data; while false, the scroll-paging effect
    // never starts a request.
    val hasMore = remember { mutableStateOf(false) }
    // Guards against a second page request starting while one is still running, and shows the
    // bottom spinner.
    val loadingMore = remember { mutableStateOf(false) }
    // Holds the last load error message; loadUserMoments clears it after any successful load.
    val error = remember { mutableStateOf<String?>(null) }
    // The moment being commented on; a non-null value is what opens the comment dialog below.
    val commentTarget = remember { mutableStateOf<Moment?>(null) }
    // When set, the comment becomes a reply to this comment; it is null for a plain comment on the
    // moment.
    val replyTo = remember { mutableStateOf<MomentComment?>(null) }
    // A non-null list opens the full-screen viewer in place of the feed; viewerIndex picks the
    // starting image.
    val viewerImages = remember { mutableStateOf<List<String>?>(null) }
    val viewerIndex = remember { mutableStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // 系统返回：先关图片查看器
    BackHandler {
        // Back first closes the image viewer if it is open, so one press never closes both the
        // viewer and the overlay.
        if (viewerImages.value != null) viewerImages.value = null else onClose()
    }

    // 加载用户的朋友圈（userId 固定，key 给 user.id 即可）
    LaunchedEffect(user.id) {
        // The first load shows errors, but with an empty list loadUserMoments puts the message in
        // the inline error item rather than a snackbar.
        loadUserMoments(container, user, snackbarHostState, moments, hasMore, error, refresh = true, showError = true)
        // Cleared only after the load returns or fails, so the empty-state item cannot appear
        // while the first request is still pending.
        loading.value = false
    }

    // 列表滚到底，分页
    LaunchedEffect(listState, moments.value.size, hasMore.value) {
        // The keys restart this collector whenever the list size or hasMore changes.
        // The restarted flow emits the current last index again, which distinctUntilChanged would
        // otherwise drop. So if a page arrives while the bottom is still in view, the next page is
        // checked for at once. Visible indices include the hero item at 0, so they run one ahead
        // of moment indices.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { last ->
                if (last >= moments.value.lastIndex - 3 && !loadingMore.value && hasMore.value) {
                    // Set before the suspend call so the guard above rejects any further emissions
                    // until this page has landed. Example: with 20 moments (lastIndex 19), a page
                    // is requested once the last visible row index reaches 16.
                    loadingMore.value = true
                    // Paging errors are silent. With an empty list the cursor lookup returns at
                    // once, so nothing is fetched and hasMore stays as it was.
                    loadUserMoments(container, user, snackbarHostState, moments, hasMore, error, refresh = false, showError = false)
                    // The list size or hasMore usually changes after a page, which restarts this
                    // effect through its keys.
                    loadingMore.value = false
                }
            }
    }

    // 图片放大查看
    if (viewerImages.value != null) {
        // The arguments are the image list, the start index and a close callback that clears
        // viewerImages to return to the feed.
        ImageViewerScreen(
            viewerImages.value!!,
            viewerIndex.value,
            { viewerImages.value = null }
        )
        // Returning here skips the Scaffold and the comment dialog while the viewer is up. The
        // effects above were already set up, so loading and paging keep running.
        return
    }

    // The window insets are zeroed, so the Scaffold adds no system-bar padding of its own.
    Scaffold(
        containerColor = bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().background(cardWhite).padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = textMain)
                }
                Text(
                    "${user.displayName} 的动态",
                    color = textMain,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    // showSnackbar suspends until the snackbar goes away, so on a failed refresh
                    // with items on screen the indicator stays until then.
                    refreshing.value = true
                    // A refresh replaces the whole list with the first page, dropping any pages
                    // loaded earlier, and resets hasMore from that page.
                    loadUserMoments(container, user, snackbarHostState, moments, hasMore, error, refresh = true, showError = true)
                    refreshing.value = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // Hero 区（封面 + 头像 + 名字）
                item("hero") { MomentHero(user) }

                // The inline error shows only when nothing is loaded; with moments on screen,
                // errors go to the snackbar instead.
                if (error.value != null && moments.value.isEmpty()) {
                    item("error") {
                        Text(
                            text = error.value!!,
                            color = textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                        )
                    }
                }

                // Moment ids are the item keys, so each card keeps its position and state across
                // pages and in-place replacements.
                items(moments.value, key = { it.id }) { moment ->
                    UserMomentCard(
                        moment = moment,
                        onLike = {
                            // 乐观更新 → 调接口确认
                            val wasLiked = moment.liked
                            replaceMoment(moments, moment.copy(liked = !wasLiked, likeCount = (moment.likeCount + if (wasLiked) -1 else 1).coerceAtLeast(0)))
                            scope.launch {
                                try {
                                    // The server's reply is a pair of the new liked flag and like
                                    // count, and it wins over the optimistic guess.
                                    val (liked, likeCount) = container.moments.toggleLike(moment.id)
                                    // Applies the server's liked state and count onto the moment
                                    // currently in the list with this id.
                                    setMomentLike(moments, moment.id, liked, likeCount)
                                } catch (e: Exception) {
                                    // On failure the pre-click liked state and count are put back,
                                    // undoing the optimistic change.
                                    setMomentLike(moments, moment.id, wasLiked, moment.likeCount)
                                    // The message comes from the exception; the fallback text is
                                    // used only when the exception has no message.
                                    snackbarHostState.showSnackbar(e.message ?: "操作失败")
                                }
                            }
                        },
                        onComment = {
                            commentTarget.value = moment
                            replyTo.value = null
                        },
                        onReply = { comment ->
                            commentTarget.value = moment
                            replyTo.value = comment
                        },
                        onImageClick = { index ->
                            viewerImages.value = moment.images
                            viewerIndex.value = index
                        }
                    )
                }

                // The spinner and the end-of-list text are mutually exclusive, and the spinner
                // takes priority while a page loads.
                if (loadingMore.value) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                } else if (!hasMore.value && moments.value.isNotEmpty()) {
                    // Shown only when paging has stopped and the list has items, so an empty feed
                    // shows the empty-state text instead.
                    item {
                        Text("已经到底啦~", color = textSecondary, fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                            textAlign = TextAlign.Center)
                    }
                }

                // All three conditions are needed: the first load is done, nothing came back, and
                // no error is being shown in place of the list.
                if (!loading.value && moments.value.isEmpty() && error.value == null) {
                    item {
                        Text("${user.displayName} 还没有发布动态",
                            color = textSecondary, fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
                            textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }

    // 评论输入
    commentTarget.value?.let { moment ->
        val hint = replyTo.value?.let { "回复 ${it.user.displayName}" } ?: "评论"
        // The text lambda sends the comment, and the second lambda dismisses the dialog by
        // clearing both targets.
        InputDialog(
            hint,
            "",
            "说点什么…",
            { text ->
                val target = commentTarget.value ?: return@InputDialog
                // Both targets are copied to locals first because the next lines clear the state,
                // which closes the dialog before the request runs.
                val reply = replyTo.value
                commentTarget.value = null
                replyTo.value = null
                scope.launch {
                    try {
                        // The reply target's id is passed only when replying; a plain comment
                        // sends null.
                        val comment = container.moments.comment(target.id, text, reply?.id)
                        // The server's returned comment is appended to the moment with the target
                        // id. If that id is no longer in the list, the list is left unchanged.
                        moments.value = moments.value.map { current ->
                            if (current.id == target.id) current.copy(comments = current.comments + comment) else current
                        }
                    } catch (e: Exception) {
                        // On failure the dialog is already closed and the typed text is not kept;
                        // only the snackbar reports the error.
                        snackbarHostState.showSnackbar(e.message ?: "评论失败")
                    }
                }
            },
            { commentTarget.value = null; replyTo.value = null },
            "发送"
        )
    }
}

/// 加载用户的朋友圈动态
internal suspend fun loadUserMoments(
    container: AppContainer,
    user: User,
    snackbarHostState: SnackbarHostState,
    moments: MutableState<List<Moment>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    refresh: Boolean,
    showError: Boolean
) {
    // Any exception from either branch falls to the catch; on failure the list and hasMore are
    // left as they were.
    try {
        if (refresh) {
            // A refresh asks for the first 20 moments with no cursor.
            val page = container.social.userMoments(user.id, 20, null)
            moments.value = page.moments
            hasMore.value = page.hasMore
        } else {
            // The id of the last loaded moment is the cursor for the next page. With an empty list
            // there is no cursor, and the function returns without touching any state.
            val cursor = moments.value.lastOrNull()?.id ?: return
            val page = container.social.userMoments(user.id, 20, cursor)
            // The new page is appended to the existing list; items already shown are not fetched
            // again.
            moments.value = moments.value + page.moments
            // An empty page ends paging even if the server still reports more, so the same cursor
            // is not requested again.
            hasMore.value = page.hasMore && page.moments.isNotEmpty()
        }
        // Any success clears an earlier error, which also removes the inline error item.
        error.value = null
    } catch (e: Exception) {
        // With showError false (scroll paging), failures are swallowed and the existing error
        // value is kept.
        if (showError) {
            error.value = e.message ?: "动态加载失败"
            // A snackbar is shown only when there are moments on screen; with an empty list the
            // inline error item shows the message instead.
            if (moments.value.isNotEmpty()) {
                snackbarHostState.showSnackbar(error.value!!)
            }
        }
    }
}

/**
 * Swaps in a new version of the moment with the same id. Nothing happens if no moment has that id.
 */
private fun replaceMoment(moments: MutableState<List<Moment>>, moment: Moment) {
    val index = moments.value.indexOfFirst { it.id == moment.id }
    if (index < 0) return
    // A new list is built and assigned, because changing the existing list in place would not
    // notify the MutableState.
    val mutable = moments.value.toMutableList()
    mutable[index] = moment
    moments.value = mutable
}

// MARK: - Hero（封面 + 用户信息）
@Composable
private fun MomentHero(user: User) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
    ) {
        // 封面区域
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .background(MomentHeroBrush),
            contentAlignment = Alignment.TopStart
        ) {
            // The gradient box is always drawn, and the cover image is placed over it only when a
            // non-blank URL exists, so a missing cover shows the gradient.
            if (!user.momentCover.isNullOrBlank()) {
                AsyncImage(
                    model = user.momentCover,
                    contentDescription = "朋友圈封面",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }

        // 头像 + 名字
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(
                imageUrl = user.avatar,
                name = user.displayName,
                size = 64.dp,
                modifier = Modifier.clip(CircleShape),
                shape = CircleShape
            )
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the width left after the avatar, so long names and
            // signatures ellipsize instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PremiumName(
                        user.displayName,
                        user.activeVipLevel,
                        user.prettyId,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Badges are shown only for an active VIP level above 0 or a prettyId; the
                    // orangeId is passed along for the badge component to use.
                    if (user.activeVipLevel > 0 || user.prettyId) {
                        Spacer(Modifier.width(5.dp))
                        CompactPremiumBadges(user.activeVipLevel, user.prettyId, user.orangeId)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Null or blank signatures fall back to a fixed placeholder line.
                Text(
                    text = if (user.signature.isNullOrBlank()) "这个人很懒，什么都没写" else user.signature,
                    color = textSecondary,
                    fontSize = 11.5.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        HorizontalDivider(thickness = 0.5.dp, color = divider)
    }
}

// MARK: - 单条动态卡片
@Composable
private fun UserMomentCard(
    moment: Moment,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onReply: (MomentComment) -> Unit,
    onImageClick: (Int) -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        shape = RoundedCornerShape(18.dp),
        color = cardWhite
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            // 用户头
            Row(verticalAlignment = Alignment.CenterVertically) {
                PremiumAvatar(
                    imageUrl = moment.user.avatar,
                    name = moment.user.displayName,
                    size = 36.dp,
                    vipLevel = moment.user.activeVipLevel,
                    prettyId = moment.user.prettyId,
                    shape = RoundedCornerShape(12.dp)
                )
                Spacer(Modifier.width(9.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PremiumName(
                            moment.user.displayName,
                            moment.user.activeVipLevel,
                            moment.user.prettyId,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        if (moment.user.activeVipLevel > 0 || moment.user.prettyId) {
                            Spacer(Modifier.width(3.dp))
                            CompactPremiumBadges(moment.user.activeVipLevel, moment.user.prettyId, moment.user.orangeId)
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = TimeFmt.momentTime(moment.createdAt),
                        color = textSecondary,
                        fontSize = 10.sp
                    )
                }
            }

            // 文字内容
            if (!moment.text.isNullOrBlank()) {
                Spacer(Modifier.height(9.dp))
                Text(
                    text = moment.text,
                    color = textMain,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )
            }

            // 图片网格
            if (moment.images.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                MomentImageGrid(
                    images = moment.images,
                    onImageClick = onImageClick
                )
            }

            Spacer(Modifier.height(7.dp))
            // The divider colour reads the theme's isDark by its full name; in light mode it uses
            // a fixed light grey.
            HorizontalDivider(thickness = 0.6.dp, color = if (cn.prilavik.chat.ui.theme.isDark) divider else Color(0xFFF1EFEB))

            // 操作栏：点赞 + 评论
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 点赞按钮
                val likeColor = if (moment.liked) orange else textSecondary
                // Clipping before clickable keeps the touch ripple inside the circle shape around
                // the icon, label and count.
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onLike)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = if (moment.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (moment.liked) "取消点赞" else "点赞",
                        tint = likeColor,
                        modifier = Modifier.size(17.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = if (moment.liked) "已赞" else "赞",
                        color = likeColor,
                        fontSize = 12.sp
                    )
                    // The count is shown only when positive, so a moment with no likes shows just
                    // the icon and label.
                    if (moment.likeCount > 0) {
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "${moment.likeCount}",
                            color = textSecondary,
                            fontSize = 11.sp
                        )
                    }
                }

                // 评论按钮
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onComment)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.ChatBubbleOutline,
                        contentDescription = "评论",
                        tint = textSecondary,
                        modifier = Modifier.size(17.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "评论",
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                    // The count is the number of comments loaded with the moment, and it grows as
                    // comments are appended after sending.
                    if (moment.comments.isNotEmpty()) {
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "${moment.comments.size}",
                            color = textSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            // 评论区
            if (moment.comments.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(CommentBg)
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    // Every loaded comment is shown, with no limit. Tapping a row calls onReply
                    // with that comment, which opens the dialog in reply mode.
                    moment.comments.forEach { comment ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { onReply(comment) }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            PremiumAvatar(
                                imageUrl = comment.user.avatar,
                                name = comment.user.displayName,
                                size = 28.dp,
                                vipLevel = comment.user.activeVipLevel,
                                prettyId = comment.user.prettyId,
                                shape = RoundedCornerShape(AppRadius.avatarComment)
                            )
                            Spacer(Modifier.width(7.dp))
                            // BoxWithConstraints supplies maxWidth, the width left after the
                            // avatar and spacer, to UserMomentCardContent (name, badges, text).
                            BoxWithConstraints(modifier = Modifier.weight(1f)) {
                                UserMomentCardContent(comment)
                            }
                        }
                    }
                }
            }
        }
    }
}

/// 构建评论内容（含「回复 xxx」富文本）
internal fun buildCommentContent(comment: MomentComment): AnnotatedString {
    // Produces a reply prefix with the replied-to name in orange, then the comment text.
    return buildAnnotatedString {
        // The prefix needs both a replied-to user and a non-blank display name; otherwise the else
        // branch is used.
        if (comment.replyToUser != null && comment.replyToUser!!.displayName.isNotBlank()) {
            append("回复 ")
            withStyle(SpanStyle(color = orange, fontWeight = FontWeight.Medium)) {
                append(comment.replyToUser!!.displayName)
            }
            append("：")
        } else {
            // A comment without a reply target gets only the colon before its text.
            append("：")
        }
        append(comment.text)
    }
}

// MARK: - 图片网格
@Composable
private fun MomentImageGrid(
    images: List<String>,
    onImageClick: (Int) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Images are laid out three per row. rowIndex * 3 + colIndex gives each image's index in
        // the original list, so the viewer opens on the tapped image; for 5 images, the second
        // image in row 1 gets index 4.
        images.chunked(3).forEachIndexed { rowIndex, rowImages ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                rowImages.forEachIndexed { colIndex, url ->
                    val idx = rowIndex * 3 + colIndex
                    // A single image is shown at 200dp and multiple images at 96dp, each cropped
                    // to fill its square.
                    AsyncImage(
                        model = url,
                        contentDescription = "动态图片",
                        modifier = Modifier
                            .size(if (images.size == 1) 200.dp else 96.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(bg)
                            .clickable { onImageClick(idx) },
                        contentScale = ContentScale.Crop
                    )
                }
                // 占位
                repeat(3 - rowImages.size) {
                    // Short rows are padded with 96dp spacers up to three slots. For a single
                    // image this adds two spacers beside the 200dp image.
                    Spacer(Modifier.size(96.dp))
                }
            }
        }
    }
}
