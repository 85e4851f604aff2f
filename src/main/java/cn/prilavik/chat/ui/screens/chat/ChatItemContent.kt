/*
 * Renders one entry of the chat's lazy list for a given index: a time divider, a system notice, or
 * a full message row. The class is built once with every screen-level state holder, service and
 * callback, and `invoke` is called per item from a `LazyItemScope`. A message row stacks an
 * optional checkbox, the message bubble, a long-press toolbar popup anchored to the bubble's
 * measured bounds, and, in multi-select mode, a tap overlay. Most `MutableState` fields are shared
 * with the rest of the screen, so writes made by the callbacks here (selection, action target,
 * reply target, highlight) recompose other rows and screen parts.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntRect
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ChatCard
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.LookupResult
import cn.prilavik.chat.data.model.MediaItem
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.data.state.ChatViewModel
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.util.VoicePlayer
import kotlinx.coroutines.CoroutineScope

/** 聊天列表中单条显示行的内容。 */
internal class ChatItemContent(
    val items: List<DisplayRow>,
    val rows: List<DisplayRow>,
    val conversationState: State<Conversation?>,
    val meState: State<User?>,
    val membersLocked: Boolean,
    val selectingState: MutableState<Boolean>,
    val selectedKeys: SnapshotStateList<String>,
    val actionMessageState: MutableState<Message?>,
    val messageSelectionState: MutableState<TextRange?>,
    val replyTargetState: MutableState<Message?>,
    val lastMineKey: String?,
    val peerReadId: Long,
    val uploadProgressState: State<Map<String, Float>>,
    val pinnedMessageIds: Set<Long>,
    val context: Context,
    val clipboard: ClipboardManager,
    val snack: SnackbarHostState,
    val scope: CoroutineScope,
    val container: AppContainer,
    val nav: Navigator,
    val vm: ChatViewModel,
    val appState: AppState,
    val onOpenGroupCard: (Long) -> Unit,
    val onReAddFriend: (Long) -> Unit,
    val meNow: Long,
    val groupManagerNow: Boolean,
    val memberRolesState: State<Map<Long, String>>,
    val cardDetailState: MutableState<ChatCard?>,
    val mentionTargets: List<MentionTarget>,
    val phoneNumberState: MutableState<String?>,
    val lookupChoiceState: MutableState<LookupResult?>,
    val mentionNameState: MutableState<String?>,
    val focusInputTickState: MutableIntState,
    val pendingSaveVideoState: MutableState<Message?>,
    val savingVideoState: MutableState<Boolean>,
    val savingStickerState: MutableState<Boolean>,
    val deleteTargetState: MutableState<Message?>,
    val reportTargetState: MutableState<Message?>,
    val appearKeyState: MutableState<String?>,
    val highlightKeyState: MutableState<String?>,
    val playingKeyState: MutableState<String?>,
    val player: VoicePlayer,
    val screenHeightPx: Int,
    val videoStoragePermission: ManagedActivityResultLauncher<String, Boolean>,
    val mediaEntries: List<Pair<String, MediaItem>>,
    val mediaItems: List<MediaItem>,
    val listState: LazyListState,
    val haptic: HapticFeedback,
) {
    // Callers must pass an index in `0 until items.size`. `items` is the list being drawn, while
    // `rows` is only handed to the quote-click handler so it can find the row it should scroll to.
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
                // Indexing `items` directly throws for an out-of-range index; nothing here clamps
                // it.
                val row = items[index]
                val time = row.time
                // The time check comes first, so a row that has a time is always drawn as a
                // divider, even if it also holds a message.
                when {
                    time != null -> ChatTimeDivider(time)
                    else -> {
                        // A row with neither a time nor a message emits nothing. The early
                        // `return` leaves this composable before any layout is created.
                        val msg = row.message ?: return
                        // 系统消息：带“重新添加好友”回调
                        if (msg.type == "system") {
                            SystemMessage(
                                msg = msg,
                                action = ReAddFriendAction(
                                    conversationState, scope, container, snack, onReAddFriend,
                                ),
                            )
                            // Skips the normal message layout below so the system notice is the
                            // row's only content.
                            return
                        }
                        // When no user is loaded, `meState.value?.id` is null, so a message with a
                        // non-null sender id is never treated as mine.
                        val isMine = msg.senderId == meState.value?.id
                        // Reading the `SnapshotStateList` here subscribes this row to selection
                        // changes, so toggling any key recomposes the checkbox state. Membership
                        // is a linear scan over the selected keys.
                        val isChecked = msg.localKey in selectedKeys
                        // Keyed on `localKey` so a reused item slot that now shows another message
                        // starts with no rect rather than the previous bubble's bounds. It stays
                        // null until `MessageItem` reports its bounds through `onActionRect`.
                        var actionRect by remember(msg.localKey) { mutableStateOf<IntRect?>(null) }
                        Row(
                            modifier = with(itemScope) {
                                // Placement changes, such as rows shifting when a message is
                                // inserted, animate with a medium-low stiffness spring instead
                                // of jumping.
                                Modifier.animateItemPlacement(
                                    animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                                )
                            },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Recalled messages cannot be selected: they get neither this checkbox
                            // nor the tap overlay further down.
                            if (selectingState.value && !msg.recalled) {
                                // 多选模式下显示勾选框
                                Checkbox(
                                    checked = isChecked,
                                    onCheckedChange = ToggleSelectAction(msg, selectedKeys),
                                    modifier = Modifier.padding(start = 6.dp),
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = Orange,
                                        uncheckedColor = TextSecondary,
                                    ),
                                )
                            }
                            // `weight(1f)` gives the bubble all the width left over after the
                            // optional checkbox, so the bubble shifts right instead of overflowing
                            // when select mode turns on.
                            Box(modifier = Modifier.weight(1f)) {
                            // The handlers are rebuilt by factory functions on every recomposition
                            // and capture the current `msg` and states. `actionSelection` is
                            // non-null only for the row that is the current action target, so at
                            // most one message shows a text-selection range at a time.
                            MessageItem(
                                msg = msg,
                                isMine = isMine,
                                isGroup = conversationState.value?.isGroup() == true,
                                meAvatar = meState.value?.avatar.orEmpty(),
                                meName = meState.value?.displayName.orEmpty(),
                                isHighlighted = msg.localKey == highlightKeyState.value,
                                isActionTarget = actionMessageState.value?.localKey == msg.localKey,
                                actionSelection = actionMessageState.value
                                    ?.takeIf { it.localKey == msg.localKey }
                                    ?.let { messageSelectionState.value },
                                onContentSelection = MessageSelectionHandler(messageSelectionState),
                                onActionRect = { actionRect = it },
                                isAppearing = msg.localKey == appearKeyState.value,
                                modifier = Modifier,
                                uploadProgress = uploadProgressState.value[msg.localKey],
                                readReceiptText = if (isMine && msg.localKey == lastMineKey &&
                                    (conversationState.value?.isGroup() == false)
                                ) {
                                    // The receipt appears only on my latest message, and only when
                                    // the conversation is known to be a direct chat; while it is
                                    // still loading (null) no receipt is shown. For example, with msg.id
                                    // 42 and peerReadId 50 it shows 已读, and with peerReadId 41 it
                                    // shows 未读. An id of 0 or below always shows 未读.
                                    if (msg.id > 0 && peerReadId >= msg.id) "已读" else "未读"
                                } else null,
                                isPlaying = playingKeyState.value == msg.localKey,
                                onPlayVoice = VoicePlaybackToggle(msg, player, scope, playingKeyState, snack),
                                onOpenImage = OpenMediaViewer(mediaEntries, nav, mediaItems, msg),
                                onOpenVideo = OpenVideoPlayer(nav, msg),
                                onResend = ResendMessageAction(vm, msg),
                                onAvatarClick = UserProfileOpener(membersLocked, scope, msg, nav, snack, conversationState),
                                onAvatarLongPress = mentionAction(msg, conversationState, mentionNameState),
                                onLongPress = hapticAction(msg, haptic, selectingState, selectedKeys, actionMessageState, messageSelectionState),
                                onQuoteClick = JumpToReplyRef(rows, scope, snack, listState, highlightKeyState),
                                onMentionNameClick = MemberMentionHandler(membersLocked, scope, mentionTargets, nav, snack, conversationState, vm),
                                onCardDetail = CardDetailSetter(cardDetailState),
                                onCallPhone = PhoneNumberSetter(phoneNumberState),
                                onPeopleLookup = LookupNumberRef(scope, container, nav, lookupChoiceState, phoneNumberState),
                                onOpenUrl = OpenUrlRef(context, scope, snack),
                                onGroupCardOpen = GroupCardHandler(appState, onOpenGroupCard, nav),
                                onOpenUserProfile = MemberProfileClickHandler(membersLocked, scope, nav, snack),
                                onOpenGroupNotice = GroupNoticeOpener(nav),
                                onOpenImages = ImageViewerOpener(nav),
                            )
                            // —— 长按操作工具条 ——
                            if (actionMessageState.value?.localKey == msg.localKey) {
                                // The popup needs two conditions: this message is the action
                                // target, and its bounds have already been measured. On the first
                                // frame after a long press the rect may still be null, and nothing
                                // is drawn until `onActionRect` fills it.
                                actionRect?.let { rect ->
                                    val isPinned = msg.id > 0 && msg.id in pinnedMessageIds
                                    // Recall permission is worked out from the `meNow` and
                                    // `groupManagerNow` values passed at construction plus the
                                    // current conversation and member roles. Pinned status needs a
                                    // positive id, so unsent local messages never count as pinned.
                                    val canRecall = canRecallMessage(
                                        meId = meNow,
                                        isGroupManager = groupManagerNow,
                                        conversationState = conversationState,
                                        memberRolesState = memberRolesState,
                                        msg = msg,
                                    )
                                    // 消息位于屏幕下半部分时，气泡显示在其上方，否则显示在下方
                                    val above = rect.center.y > screenHeightPx / 2f
                                    // As a worked placement example, with screenHeightPx 2000 the
                                    // midpoint is 1000. A bubble centred at y = 1200 gets its menu
                                    // above, and one centred at y = 600 gets it below. Dismissal
                                    // and every toolbar choice go through the shared states passed
                                    // in, so their effects (reply target, selection mode, delete
                                    // or report target, input focus tick) are seen by the rest of
                                    // the screen.
                                    MessageToolbarPopup(
                                        msg = msg,
                                        isMine = isMine,
                                        isPinned = isPinned,
                                        canRecall = canRecall,
                                        anchorRect = rect,
                                        menuAbove = above,
                                        onDismiss = DismissMessageAction(actionMessageState, messageSelectionState),
                                        onAction = MessageActionHandler(
                                            message = msg,
                                            nav = nav,
                                            selectedKeys = selectedKeys,
                                            vm = vm,
                                            pinnedIds = pinnedMessageIds,
                                            messageSelection = messageSelectionState,
                                            actionMessage = actionMessageState,
                                            scope = scope,
                                            clipboard = clipboard,
                                            snack = snack,
                                            replyTarget = replyTargetState,
                                            focusInputTick = focusInputTickState,
                                            conversation = conversationState,
                                            mentionName = mentionNameState,
                                            selecting = selectingState,
                                            context = context,
                                            videoStoragePermission = videoStoragePermission,
                                            pendingSaveVideo = pendingSaveVideoState,
                                            savingVideo = savingVideoState,
                                            savingSticker = savingStickerState,
                                            container = container,
                                            deleteTarget = deleteTargetState,
                                            reportTarget = reportTargetState,
                                        ),
                                    )
                                }
                            }
                            // Drawn last inside the weighted `Box` and sized with
                            // `matchParentSize`, this transparent clickable layer sits on top of
                            // the bubble. In select mode it takes taps so they toggle selection
                            // instead of reaching the bubble's own image, file or link handlers.
                            // The checkbox lies outside this `Box` and keeps its own handler.
                            if (selectingState.value && !msg.recalled) {
                                // It covers only the bubble cell, not the checkbox, and it is
                                // added only when the same non-recalled condition as the checkbox
                                // holds.
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .clickable(onClick = { toggleSelect(selectedKeys, msg.localKey) }),
                                )
                            }
                        }
                        }
                    }
                }
    }
}
