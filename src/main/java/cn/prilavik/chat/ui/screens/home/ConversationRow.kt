/*
 * Renders one home-list conversation row whose foreground slides left over three fixed-width
 * action buttons. offsetX, a float state keyed on conversation.id, holds the slide in pixels
 * within -maxSwipe to 0; drag deltas move it, and on release or through settle animateSwipeOffset
 * moves it to fully open or closed. While the row is open, a click or long click only closes it,
 * and each action button closes the row before calling its callback. The text line shows a draft,
 * an unread-count prefix for muted conversations, or the plain preview.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.CountBadge
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.PinnedRowColor
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.ui.theme.TextTertiary
import cn.prilavik.chat.util.TimeFmt
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Width of each action button; three of them make up the full swipe distance, 216 dp.
 */
private val SwipeActionWidth = 72.dp

/**
 * 首页会话行。左滑露出"置顶 / 免打扰 / 删除"三个操作（松手过半展开，否则收回）；
 * 点击进入会话（展开时点击只收回），长按交给 onLongClick。
 *
 * 行内显示头像与未读数（免打扰时为小红点）、名称、时间、草稿或最后一条消息预览。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationRow(
    conversation: Conversation,
    meId: Long,
    draft: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onTogglePin: () -> Unit,
    onToggleMute: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Must equal the three buttons' total width so a fully open row reveals exactly all of them;
    // at density 2.75 this is 216 × 2.75 = 594 px.
    val maxSwipe = with(LocalDensity.current) { (SwipeActionWidth * 3).toPx() }
    // Keyed on conversation.id, so if this row starts showing a different conversation it starts
    // closed.
    val offsetX = remember(conversation.id) { mutableFloatStateOf(0f) }
    // Click handlers are not suspending, so settle launches the animation on the row's scope;
    // onDragStopped already runs in a coroutine and calls animateSwipeOffset directly.
    val settle: (Boolean) -> Unit = { open -> scope.launch { animateSwipeOffset(open, maxSwipe, offsetX) } }
    // Any non-zero offset, including a partial drag or an animation in progress, counts as open.
    val isOpen = offsetX.floatValue != 0f

    // The buttons are laid out first and the foreground column covers them until it is offset.
    Box(modifier.fillMaxWidth()) {
        // 侧滑露出的操作按钮，位于行的下层；matchParentSize 让它们与行同高。
        Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.End) {
            // Each action closes the row before its callback, so the row does not stay open after
            // the list changes.
            SwipeAction(if (conversation.pinned) "取消置顶" else "置顶", TextSecondary) {
                settle(false)
                onTogglePin()
            }
            SwipeAction(if (conversation.muted) "取消免打扰" else "免打扰", Orange) {
                settle(false)
                onToggleMute()
            }
            SwipeAction("删除", Danger) {
                settle(false)
                onDelete()
            }
        }
        // offset comes before background and the gesture modifiers, so the painted row and its
        // touch area move together. Drag is clamped to -maxSwipe..0, so dragging right from closed
        // does nothing. With maxSwipe 594 px, release at -320 px opens, at -200 px with velocity
        // -2000 opens, and at -200 px with velocity -500 closes.
        Column(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }
                .background(if (conversation.pinned) PinnedRowColor else CardWhite)
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        offsetX.floatValue = (offsetX.floatValue + delta).coerceIn(-maxSwipe, 0f)
                    },
                    onDragStopped = { velocity ->
                        // 松手时越过一半或快速左滑就展开，否则收回。
                        val open = offsetX.floatValue < -maxSwipe / 2 || velocity < -1500f
                        animateSwipeOffset(open, maxSwipe, offsetX)
                    },
                )
                .combinedClickable(
                    onClick = { if (isOpen) settle(false) else onClick() },
                    onLongClick = { if (isOpen) settle(false) else onLongClick() },
                ),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    Avatar(conversation.avatar, conversation.title, size = 48.dp, isGroup = conversation.isGroup(), cornerRadius = 12.dp)
                    // The badge appears only with unread messages; a muted conversation shows a
                    // dot instead of a number.
                    if (conversation.unreadCount > 0) {
                        CountBadge(
                            conversation.unreadCount,
                            Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-4).dp),
                            dot = conversation.muted,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Group conversations use the group's VIP and pretty-id fields, one-to-one
                        // conversations the peer's; a blank title falls back to a fixed label.
                        PremiumName(
                            name = conversation.title.ifBlank { "聊天" },
                            vipLevel = if (conversation.isGroup()) conversation.groupActiveVipLevel else conversation.peerActiveVipLevel,
                            pretty = if (conversation.isGroup()) conversation.groupHasPretty else conversation.peerPretty,
                            fallback = TextMain,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        // 有最后一条消息时用它的时间，否则用会话更新时间。
                        Text(
                            TimeFmt.listTime(conversation.lastMessage?.createdAt ?: conversation.updatedAt),
                            color = TextTertiary,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val preview = conversation.lastPreview(meId)
                        // Precedence is draft, then muted-with-unread, then the plain preview: a
                        // muted conversation with 5 unread and preview "hi" shows "[5条] hi", but
                        // any non-blank draft replaces both.
                        Text(
                            text = buildAnnotatedString {
                                when {
                                    // 有草稿时优先显示草稿，前缀标红。
                                    !draft.isNullOrBlank() -> {
                                        withStyle(SpanStyle(color = Danger)) { append("[草稿] ") }
                                        append(draft)
                                    }
                                    // 免打扰且有未读时在预览前标出条数（头像上只有小红点）。
                                    conversation.muted && conversation.unreadCount > 0 ->
                                        append("[${conversation.unreadCount}条] $preview")
                                    else -> append(preview)
                                }
                            },
                            color = TextSecondary,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // The bell-off icon follows mute state alone, whether or not there are
                        // unread messages.
                        if (conversation.muted) {
                            Spacer(Modifier.width(6.dp))
                            Icon(
                                Icons.Outlined.NotificationsOff,
                                contentDescription = "已免打扰",
                                tint = TextTertiary,
                                modifier = Modifier.size(14.dp),
                            )
                        }
                    }
                }
            }
            // The 74 dp inset is 14 dp padding + 48 dp avatar + 12 dp spacer, so the divider
            // starts under the text column.
            HorizontalDivider(thickness = 0.5.dp, color = Divider, modifier = Modifier.padding(start = 74.dp))
        }
    }
}

/**
 * Each button fills the row's height because its parent row is sized to match the foreground.
 */
@Composable
private fun SwipeAction(label: String, color: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .width(SwipeActionWidth)
            .fillMaxHeight()
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
