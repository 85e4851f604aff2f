/*
 * Renders the rows of a chat conversation in Jetpack Compose: centred time dividers, system
 * notices, recalled-message placeholders, full message rows, and the long-press action toolbar.
 * MessageItem lays out the avatar, sender name, bubble, quote and read receipt, and hands the
 * bubble to MessageBody, which picks a text, image, video, voice or card renderer from the
 * message. Text bubbles pass through annotateMessage, which layers @mention annotations over the
 * TextLinkifier output, and MessageText resolves each tap against that annotated string. When a
 * row is the action target, it reports its bubble's window bounds through onActionRect and takes
 * its tap-selected segment back through actionSelection; MessageToolbarPopup positions itself
 * against an IntRect of the same form. Every user action leaves through a callback, and the only
 * local state is animation progress, the last text layout and remembered parse results.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import cn.prilavik.chat.data.model.CardMessage
import cn.prilavik.chat.data.model.ChatCard
import cn.prilavik.chat.data.model.FriendNotice
import cn.prilavik.chat.data.model.GroupCardPayload
import cn.prilavik.chat.data.model.GroupNoticePayload
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.ReplyTo
import cn.prilavik.chat.data.model.UserCardPayload
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.RoleBadge
import cn.prilavik.chat.ui.components.TextLinkifier
import cn.prilavik.chat.ui.theme.AdminPurple
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.CreamQuote
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.OrangeLight
import cn.prilavik.chat.ui.theme.OrangeSoft
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.ui.theme.TextTertiary
import cn.prilavik.chat.util.MediaMeta
import cn.prilavik.chat.util.VideoUtil
import coil.compose.AsyncImage
import kotlin.math.roundToInt

/**
 * Tag under which annotateMessage stores mention names and MessageText looks them up, so both
 * sides must use this same string.
 */
private const val MENTION_TAG = "chat-mention"
private val MentionRegex = Regex("""@[^\s@]{1,32}""")

/** 聊天里居中的时间分隔。 */
@Composable
internal fun ChatTimeDivider(time: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            time,
            color = TextTertiary,
            fontSize = 11.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(TextTertiary.copy(alpha = 0.10f))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/** 系统提示行：好友关系提示带「重新添加好友」入口，其余直接显示内容。 */
@Composable
internal fun SystemMessage(msg: Message, action: () -> Unit) {
    // The code taken from the content decides both the display text and whether the re-add link
    // appears. When FriendNotice has no text for it, the raw content is shown unchanged.
    val code = FriendNotice.codeOf(msg.content)
    val text = FriendNotice.text(code) ?: msg.content
    Box(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(TextTertiary.copy(alpha = 0.10f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight with fill = false lets a long notice wrap inside the row while still leaving
            // room for the link, instead of pushing the link out.
            Text(text, color = TextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f, fill = false))
            // The link's click is the only place action is wired, so notices that cannot be
            // re-added are not clickable at all.
            if (FriendNotice.canReAdd(code)) {
                Spacer(Modifier.width(6.dp))
                Text(
                    "重新添加好友",
                    color = Orange,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(onClick = action),
                )
            }
        }
    }
}

/** 一条消息：头像、昵称、气泡（文字/图片/视频/语音/卡片）、引用、发送状态和已读回执。 */
@Composable
internal fun MessageItem(
    msg: Message,
    isMine: Boolean,
    isGroup: Boolean,
    meAvatar: String,
    meName: String,
    isHighlighted: Boolean,
    isActionTarget: Boolean,
    actionSelection: TextRange?,
    onContentSelection: (TextRange) -> Unit,
    onActionRect: (IntRect) -> Unit,
    isAppearing: Boolean,
    modifier: Modifier = Modifier,
    uploadProgress: Float?,
    readReceiptText: String?,
    isPlaying: Boolean,
    onPlayVoice: () -> Unit,
    onOpenImage: () -> Unit,
    onOpenVideo: () -> Unit,
    onResend: () -> Unit,
    onAvatarClick: () -> Unit,
    onAvatarLongPress: () -> Unit,
    onLongPress: () -> Unit,
    onQuoteClick: (ReplyTo) -> Unit,
    onMentionNameClick: (String) -> Unit,
    onCardDetail: (ChatCard) -> Unit,
    onCallPhone: (String) -> Unit,
    onPeopleLookup: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onGroupCardOpen: (GroupCardPayload) -> Unit,
    onOpenUserProfile: (Long) -> Unit,
    onOpenGroupNotice: (Long) -> Unit,
    onOpenImages: (List<String>, Int) -> Unit,
) {
    // Recalled messages short-circuit here. They get only a centred notice, with no avatar,
    // animation, highlight or callbacks. Your own message says "你". Someone else's message quotes
    // their sender label, falling back to "对方" when it is blank.
    if (msg.recalled) {
        val who = when {
            isMine -> "你"
            else -> "“${msg.senderLabel(isGroup).ifBlank { "对方" }}”"
        }
        Box(modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text("${who}撤回了一条消息", color = TextTertiary, fontSize = 12.sp)
        }
        return
    }
    // 新发出的消息从下方淡入。
    val appear = remember(msg.localKey) { Animatable(if (isAppearing) 0f else 1f) }
    // Runs once per localKey. The guard skips the animation for rows that start fully visible.
    LaunchedEffect(msg.localKey) { if (appear.value < 1f) appear.animateTo(1f, tween(220)) }
    // Animates between a 16% orange tint and transparent, so highlighting fades in and out rather
    // than switching.
    val highlight by animateColorAsState(
        if (isHighlighted) Orange.copy(alpha = 0.16f) else Color.Transparent,
        label = "highlight",
    )
    Row(
        modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Applied in graphicsLayer, so the fade and slide do not change layout and
                // neighbouring rows do not move. At progress 0 the row is invisible and 24dp
                // lower. At 0.5 it is half transparent and 12dp lower.
                alpha = appear.value
                translationY = (1f - appear.value) * 24.dp.toPx()
            }
            .background(highlight)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Incoming messages put the avatar before the content column. Own messages put it after
        // the column, at the end of the row.
        if (!isMine) {
            Avatar(
                url = msg.senderAvatar,
                name = msg.senderLabel(isGroup),
                size = 40.dp,
                cornerRadius = 10.dp,
                modifier = Modifier.pointerInput(msg.localKey) {
                    // detectTapGestures separates a tap from a long press on the same avatar. The
                    // own-side avatar below only handles taps.
                    detectTapGestures(onTap = { onAvatarClick() }, onLongPress = { onAvatarLongPress() })
                },
            )
            Spacer(Modifier.width(8.dp))
        }
        Column(
            Modifier.weight(1f, fill = false),
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
        ) {
            // The name row appears only for other people's messages in groups. A blank label falls
            // back to "群成员".
            if (isGroup && !isMine) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 3.dp)) {
                    PremiumName(
                        text = msg.senderLabel(true).ifBlank { "群成员" },
                        vipLevel = msg.senderVipLevel,
                        pretty = msg.senderPretty,
                        fallback = TextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.widthIn(max = 180.dp),
                    )
                    if (msg.senderRoleLabel.isNotEmpty()) {
                        Spacer(Modifier.width(4.dp))
                        // "owner" gets orange, and any other non-empty role label gets purple. The
                        // badge background is the same colour at 12% alpha.
                        val roleColor = if (msg.senderGroupRole == "owner") Orange else AdminPurple
                        RoleBadge(msg.senderRoleLabel, roleColor, roleColor.copy(alpha = 0.12f))
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isMine) {
                    // Placed before the bubble, so for own messages the spinner or retry icon sits
                    // to the bubble's left.
                    SendStatusMark(msg, onResend)
                }
                // Only the action-target row attaches the position callback, so at most that row
                // reports a rect. It reports again whenever its window position changes, for
                // example while the list scrolls. Float bounds are rounded to whole pixels.
                val boundsModifier = if (isActionTarget) {
                    Modifier.onGloballyPositioned { coords ->
                        val r = coords.boundsInWindow()
                        onActionRect(
                            IntRect(r.left.roundToInt(), r.top.roundToInt(), r.right.roundToInt(), r.bottom.roundToInt()),
                        )
                    }
                } else Modifier
                // The rect is measured on this box, so it covers only the bubble, not the avatar,
                // name or quote. The box also caps bubble width at 260dp.
                Box(Modifier.widthIn(max = 260.dp).then(boundsModifier)) {
                    MessageBody(
                        msg = msg,
                        isMine = isMine,
                        isGroup = isGroup,
                        isActionTarget = isActionTarget,
                        actionSelection = actionSelection,
                        onContentSelection = onContentSelection,
                        uploadProgress = uploadProgress,
                        isPlaying = isPlaying,
                        onPlayVoice = onPlayVoice,
                        onOpenImage = onOpenImage,
                        onOpenVideo = onOpenVideo,
                        onLongPress = onLongPress,
                        onMentionNameClick = onMentionNameClick,
                        onCardDetail = onCardDetail,
                        onCallPhone = onCallPhone,
                        onPeopleLookup = onPeopleLookup,
                        onOpenUrl = onOpenUrl,
                        onGroupCardOpen = onGroupCardOpen,
                        onOpenUserProfile = onOpenUserProfile,
                        onOpenGroupNotice = onOpenGroupNotice,
                        onOpenImages = onOpenImages,
                    )
                }
            }
            // The quote is drawn under the bubble, and tapping it passes the ReplyTo back to the
            // caller.
            msg.replyTo?.let { reply ->
                Spacer(Modifier.height(4.dp))
                QuoteBlock(reply, onClick = { onQuoteClick(reply) })
            }
            // Exactly "已读" is shown in the muted tertiary colour. Any other receipt text is
            // orange. null shows nothing.
            if (readReceiptText != null) {
                Text(
                    readReceiptText,
                    color = if (readReceiptText == "已读") TextTertiary else Orange,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp, end = 2.dp),
                )
            }
        }
        if (isMine) {
            Spacer(Modifier.width(8.dp))
            // Own avatar only handles taps. Long press is not detected here, unlike the incoming
            // avatar.
            Avatar(
                url = meAvatar,
                name = meName,
                size = 40.dp,
                cornerRadius = 10.dp,
                modifier = Modifier.clickable(onClick = onAvatarClick),
            )
        }
    }
}

/**
 * isSending is checked first, so a message flagged both sending and failed shows the spinner. The
 * error icon is a 20dp circular tap target that calls onResend. When neither flag is set nothing
 * is drawn, and the bubble sits flush.
 */
@Composable
private fun SendStatusMark(msg: Message, onResend: () -> Unit) {
    when {
        msg.isSending -> {
            CircularProgressIndicator(Modifier.size(14.dp), color = TextTertiary, strokeWidth = 1.5.dp)
            Spacer(Modifier.width(6.dp))
        }
        msg.isFailed -> {
            Icon(
                Icons.Filled.Error,
                contentDescription = "重新发送",
                tint = Danger,
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onResend),
            )
            Spacer(Modifier.width(6.dp))
        }
    }
}

/**
 * Shows a single line of text as "sender：preview", using "对方" for a blank sender and "[消息]" for a
 * blank preview. It is limited to two lines with an ellipsis and 240dp width.
 */
@Composable
private fun QuoteBlock(reply: ReplyTo, onClick: () -> Unit) {
    Text(
        text = "${reply.senderName.ifBlank { "对方" }}：${reply.preview.ifBlank { "[消息]" }}",
        color = TextSecondary,
        fontSize = 12.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .widthIn(max = 240.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(CreamQuote)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
    )
}

/** 气泡内容，按消息类型分派。 */
@Composable
private fun MessageBody(
    msg: Message,
    isMine: Boolean,
    isGroup: Boolean,
    isActionTarget: Boolean,
    actionSelection: TextRange?,
    onContentSelection: (TextRange) -> Unit,
    uploadProgress: Float?,
    isPlaying: Boolean,
    onPlayVoice: () -> Unit,
    onOpenImage: () -> Unit,
    onOpenVideo: () -> Unit,
    onLongPress: () -> Unit,
    onMentionNameClick: (String) -> Unit,
    onCardDetail: (ChatCard) -> Unit,
    onCallPhone: (String) -> Unit,
    onPeopleLookup: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onGroupCardOpen: (GroupCardPayload) -> Unit,
    onOpenUserProfile: (Long) -> Unit,
    onOpenGroupNotice: (Long) -> Unit,
    onOpenImages: (List<String>, Int) -> Unit,
) {
    // This long-press-only modifier is used just by the plain-text fallback branch. The media and
    // card renderers install their own gesture handlers.
    val press = Modifier.pointerInput(msg.localKey) {
        detectTapGestures(onLongPress = { onLongPress() })
    }
    when {
        // Branch order sets priority. Any message for which isVideo() is true renders as video
        // whatever its type string, and card detection is tried only after image and voice.
        msg.isVideo() -> VideoBubble(msg, uploadProgress, onOpenVideo, onLongPress)
        msg.type == "image" -> ImageBubble(msg, uploadProgress, onOpenImage, onLongPress)
        msg.type == "voice" -> VoiceBubble(msg, isMine, isPlaying, onPlayVoice, onLongPress)
        // Cards get their own renderer without the text bubble background or the shared press
        // modifier.
        msg.isCard() -> CardBubble(
            msg = msg,
            onLongPress = onLongPress,
            onCardDetail = onCardDetail,
            onGroupCardOpen = onGroupCardOpen,
            onOpenUserProfile = onOpenUserProfile,
            onOpenGroupNotice = onOpenGroupNotice,
            onOpenImages = onOpenImages,
        )
        else -> Box(
            Modifier
                .clip(bubbleShape(isMine))
                .background(if (isMine) OrangeSoft else CardWhite)
                .then(press)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            // Empty content falls back to the preview. Selection and onSelect are passed only for
            // the action target, so taps on every other bubble follow links and mentions instead
            // of selecting.
            MessageText(
                text = msg.content.ifEmpty { msg.preview },
                isGroup = isGroup,
                selection = if (isActionTarget) actionSelection else null,
                onSelect = if (isActionTarget) onContentSelection else null,
                onLongPress = onLongPress,
                onMentionNameClick = onMentionNameClick,
                onCallPhone = onCallPhone,
                onPeopleLookup = onPeopleLookup,
                onOpenUrl = onOpenUrl,
            )
        }
    }
}

/**
 * The corner nearest the avatar is 4dp and the rest are 14dp. Own bubbles therefore square off at
 * top-end, and others at top-start.
 */
private fun bubbleShape(isMine: Boolean) =
    if (isMine) RoundedCornerShape(14.dp, 4.dp, 14.dp, 14.dp) else RoundedCornerShape(4.dp, 14.dp, 14.dp, 14.dp)

/**
 * 文字：链接、号码（TextLinkifier）和群里的 @昵称 可点；工具条打开时点一下选中所点的那一段，
 * 供「复制」只复制这一段。
 */
@Composable
private fun MessageText(
    text: String,
    isGroup: Boolean,
    selection: TextRange?,
    onSelect: ((TextRange) -> Unit)?,
    onLongPress: () -> Unit,
    onMentionNameClick: (String) -> Unit,
    onCallPhone: (String) -> Unit,
    onPeopleLookup: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // Held in a local so it can take part in the remember key below.
    val linkColor = Orange
    // Link and mention annotation is recomputed only when the text or the group flag changes.
    val base = remember(text, isGroup, linkColor) { annotateMessage(text, isGroup, linkColor) }
    val shown = remember(base, selection) {
        // A collapsed selection, or one reaching past the text, is ignored and the plain base
        // string is shown. For example, with a length of 10, the range 3..12 is dropped.
        val sel = selection?.takeIf { !it.collapsed && it.max <= base.length } ?: return@remember base
        // The highlight goes on a copy. base stays unhighlighted and is what tap lookups and
        // segmentAt read from.
        buildAnnotatedString {
            append(base)
            addStyle(SpanStyle(background = OrangeLight.copy(alpha = 0.45f)), sel.min, sel.max)
        }
    }
    // Keeps the latest layout so a tap position can be turned into a character offset. Taps that
    // arrive before the first layout are ignored.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    BasicText(
        text = shown,
        style = TextStyle(color = TextMain, fontSize = 15.sp, lineHeight = 22.sp),
        onTextLayout = { layout = it },
        modifier = Modifier.pointerInput(base, onSelect) {
            detectTapGestures(
                onLongPress = { onLongPress() },
                onTap = { position ->
                    val result = layout ?: return@detectTapGestures
                    val offset = result.getOffsetForPosition(position)
                    if (onSelect != null) {
                        // In selection mode every tap selects the tapped segment. Mentions and
                        // links are not followed then.
                        onSelect(segmentAt(base.text, offset))
                        return@detectTapGestures
                    }
                    val mention = base.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull()
                    if (mention != null) {
                        onMentionNameClick(mention.item)
                        return@detectTapGestures
                    }
                    when (val target = TextLinkifier.targetAt(base, offset)) {
                        is TextLinkifier.Target.Url -> onOpenUrl(target.value)
                        is TextLinkifier.Target.Phone -> onCallPhone(target.value)
                        is TextLinkifier.Target.Number -> onPeopleLookup(target.value)
                        // Taps on plain text do nothing. A long press still reaches onLongPress
                        // through the same detector.
                        null -> Unit
                    }
                },
            )
        },
    )
}

/**
 * Link annotation always runs. Mention annotation is added only in groups and only when the raw
 * text has at least one match.
 */
private fun annotateMessage(text: String, isGroup: Boolean, linkColor: Color): AnnotatedString {
    val linked = TextLinkifier.annotate(text, linkColor)
    if (!isGroup) return linked
    val mentions = MentionRegex.findAll(text).toList()
    if (mentions.isEmpty()) return linked
    return buildAnnotatedString {
        append(linked)
        mentions.forEach { m ->
            val name = m.value.removePrefix("@")
            // Match ranges are inclusive, so last + 1 gives the exclusive end. In "hi @Tom" the
            // match covers 3..6, and the annotation spans 3 to 7 with the item "Tom" without the
            // '@'. Offsets come from the raw text and are applied on top of the linked string.
            addStringAnnotation(MENTION_TAG, name, m.range.first, m.range.last + 1)
            addStyle(SpanStyle(color = linkColor, fontWeight = FontWeight.Medium), m.range.first, m.range.last + 1)
        }
    }
}

/** 以空白和标点为界，取 offset 所在的那一段文字。 */
private fun segmentAt(text: String, offset: Int): TextRange {
    // Empty text yields an empty range at 0, which MessageText treats as no selection because it
    // is collapsed.
    if (text.isEmpty()) return TextRange(0, 0)
    val stops = " \n\t，。！？；、,.!?;"
    // Clamping maps a tap past the end, at offset == length, onto the last character.
    val at = offset.coerceIn(0, text.length - 1)
    // Tapping a separator itself selects the whole text rather than an empty segment.
    if (text[at] in stops) return TextRange(0, text.length)
    // Walks left and right from the tapped character until a separator or a text edge. In "你好，世界",
    // offset 4 ("界") stops at the comma on the left and at the end on the right, giving
    // TextRange(3, 5), which is "世界".
    var start = at
    while (start > 0 && text[start - 1] !in stops) start--
    var end = at
    while (end < text.length && text[end] !in stops) end++
    return TextRange(start, end)
}

@Composable
private fun ImageBubble(msg: Message, uploadProgress: Float?, onOpen: () -> Unit, onLongPress: () -> Unit) {
    // A message counts as a sticker either by isSticker() or by content that trims to exactly
    // "[表情]".
    val sticker = msg.isSticker() || msg.content.trim() == "[表情]"
    val size = MediaMeta.parse(msg.content)
    // The aspect ratio comes from MediaMeta, defaults to square, and is clamped to 0.5..2. The
    // longer side gets maxSide. At ratio 2 a photo is 180×90dp, at 0.5 it is 90×180dp, and a ratio
    // of 4 is treated as 2.
    val ratio = (size?.ratio ?: 1f).coerceIn(0.5f, 2f)
    val maxSide = if (sticker) 120.dp else 180.dp
    val w = if (ratio >= 1f) maxSide else maxSide * ratio
    val h = if (ratio >= 1f) maxSide / ratio else maxSide
    // Stickers never show a caption. Photos show whatever text MediaMeta.parseText finds in the
    // content.
    val caption = if (sticker) "" else MediaMeta.parseText(msg.content)
    Column {
        Box(
            Modifier
                .size(w, h)
                .clip(RoundedCornerShape(if (sticker) 4.dp else 10.dp))
                .background(if (sticker) Color.Transparent else TextTertiary.copy(alpha = 0.12f))
                .pointerInput(msg.localKey) {
                    // Tapping a sticker does nothing, while a photo opens. Both still report long
                    // press.
                    detectTapGestures(onTap = { if (!sticker) onOpen() }, onLongPress = { onLongPress() })
                },
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = msg.displayMedia,
                contentDescription = if (sticker) "表情" else "图片",
                contentScale = if (sticker) ContentScale.Fit else ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
            // Drawn last so the progress disc sits centred over the image. It is omitted when
            // progress is null.
            UploadOverlay(uploadProgress)
        }
        if (caption.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            // The caption wraps at the image width, but never narrower than 120dp, so narrow
            // portrait images still get readable captions.
            Text(caption, color = TextMain, fontSize = 14.sp, modifier = Modifier.widthIn(max = w.coerceAtLeast(120.dp)))
        }
    }
}

@Composable
private fun VideoBubble(msg: Message, uploadProgress: Float?, onOpen: () -> Unit, onLongPress: () -> Unit) {
    // The ratio defaults to 16:9 and is clamped to 0.56..1.78. Landscape or square clips are 200dp
    // wide and portrait ones 140dp, with height w / ratio. At the default that is about 200×112dp.
    // At 0.56 it is 140×250dp.
    val ratio = (MediaMeta.parse(msg.content)?.ratio ?: (16f / 9f)).coerceIn(0.56f, 1.78f)
    val w = if (ratio >= 1f) 200.dp else 140.dp
    Box(
        Modifier
            .width(w)
            .height(w / ratio)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1E1E1E))
            .pointerInput(msg.localKey) {
                detectTapGestures(onTap = { onOpen() }, onLongPress = { onLongPress() })
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = "播放视频",
            tint = Color.White,
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.35f))
                .padding(6.dp),
        )
        // The duration label appears only for positive durations, in the bottom-end corner.
        if (msg.duration > 0) {
            Text(
                VideoUtil.formatDuration(msg.duration),
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp),
            )
        }
        UploadOverlay(uploadProgress)
    }
}

@Composable
private fun UploadOverlay(progress: Float?) {
    // null means no upload is in progress, so nothing is drawn.
    if (progress == null) return
    Box(
        Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.size(40.dp),
            color = Color.White,
            strokeWidth = 2.5.dp,
        )
        // The percentage is rounded and clamped separately from the ring. 0.456 shows "46%", and
        // 1.2 shows "100%" with a full ring.
        Text("${(progress * 100).roundToInt().coerceIn(0, 100)}%", color = Color.White, fontSize = 10.sp)
    }
}

@Composable
private fun VoiceBubble(msg: Message, isMine: Boolean, isPlaying: Boolean, onPlay: () -> Unit, onLongPress: () -> Unit) {
    // Duration is shown as at least 1 second. Width grows 4dp per second from 72dp and caps at
    // 200dp. 1s gives 76dp and 10s gives 112dp. 32s or more all give 200dp.
    val seconds = msg.duration.coerceAtLeast(1)
    val width = (72 + seconds * 4).coerceAtMost(200).dp
    Row(
        Modifier
            .width(width)
            .clip(bubbleShape(isMine))
            .background(if (isMine) OrangeSoft else CardWhite)
            .pointerInput(msg.localKey) {
                // The whole bubble is one tap target. Whether a tap plays or stops is left to
                // onPlay, and the icon only reflects isPlaying.
                detectTapGestures(onTap = { onPlay() }, onLongPress = { onLongPress() })
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The seconds label sits on the side away from the avatar. Own bubbles put it before the
        // icon, and others put it after.
        if (isMine) {
            Text("$seconds\"", color = TextMain, fontSize = 14.sp)
            Spacer(Modifier.width(6.dp))
        }
        Icon(
            if (isPlaying) Icons.Filled.GraphicEq else Icons.Filled.VolumeUp,
            contentDescription = if (isPlaying) "停止播放" else "播放语音",
            tint = if (isPlaying) Orange else TextSecondary,
            modifier = Modifier.size(20.dp),
        )
        if (!isMine) {
            Spacer(Modifier.width(6.dp))
            Text("$seconds\"", color = TextMain, fontSize = 14.sp)
        }
    }
}

/** 卡片消息：红包、转账、礼物、通话、群公告、群名片、个人名片。 */
@Composable
private fun CardBubble(
    msg: Message,
    onLongPress: () -> Unit,
    onCardDetail: (ChatCard) -> Unit,
    onGroupCardOpen: (GroupCardPayload) -> Unit,
    onOpenUserProfile: (Long) -> Unit,
    onOpenGroupNotice: (Long) -> Unit,
    onOpenImages: (List<String>, Int) -> Unit,
) {
    // Parsed once per content string. If parsing fails, kind is empty and the else branch shows
    // the message preview in a plain box.
    val card = remember(msg.content) { ChatCard.parse(msg.content) }
    val kind = card?.kind.orEmpty()
    when (kind) {
        CardMessage.GROUP_CARD -> {
            // Each named card type parses its own payload from the same content. A failed parse
            // falls back to a default payload, so the card still renders with fallback text.
            val payload = remember(msg.content) { GroupCardPayload.parse(msg.content) } ?: GroupCardPayload()
            InfoCard(
                title = payload.name.ifBlank { "群聊" },
                subtitle = listOfNotNull(
                    payload.memberCount.takeIf { it > 0 }?.let { "$it 人" },
                    payload.prettyId.ifBlank { payload.groupNo }.takeIf { it.isNotBlank() }?.let { "群号 $it" },
                ).joinToString(" · "),
                footer = "群名片",
                avatarUrl = payload.avatar,
                isGroup = true,
                onClick = { onGroupCardOpen(payload) },
                onLongPress = onLongPress,
            )
        }
        CardMessage.USER_CARD -> {
            val payload = remember(msg.content) { UserCardPayload.parse(msg.content) } ?: UserCardPayload()
            InfoCard(
                title = payload.displayName,
                subtitle = payload.orangeId.takeIf { it.isNotBlank() }?.let { "橘子号 $it" }.orEmpty(),
                footer = "个人名片",
                avatarUrl = payload.avatar,
                isGroup = false,
                onClick = { onOpenUserProfile(payload.userId) },
                onLongPress = onLongPress,
            )
        }
        CardMessage.GROUP_NOTICE -> {
            val payload = remember(msg.content) { GroupNoticePayload.parse(msg.content) } ?: GroupNoticePayload()
            // Tapping the card opens the notice by groupId, while thumbnail taps go to
            // onOpenImages instead.
            GroupNoticeCard(payload, onClick = { onOpenGroupNotice(payload.groupId) }, onLongPress, onOpenImages)
        }
        CardMessage.RED_PACKET, CardMessage.TRANSFER, CardMessage.GIFT -> {
            // The card is passed whole to onCardDetail, and the caller decides what a detail view
            // means for each kind.
            if (card != null) MoneyCard(card, onClick = { onCardDetail(card) }, onLongPress = onLongPress)
        }
        CardMessage.CALL, CardMessage.MEETING -> {
            if (card != null) CallCard(card, onClick = { onCardDetail(card) }, onLongPress = onLongPress)
        }
        else -> Box(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(CardWhite)
                .pointerInput(msg.localKey) { detectTapGestures(onLongPress = { onLongPress() }) }
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) { Text(msg.preview, color = TextMain, fontSize = 15.sp) }
    }
}

/**
 * Shared layout for group and personal cards: a fixed 230dp width, an avatar with title and
 * optional subtitle, a divider and a footer label. The gesture handler is keyed on title, so it
 * restarts when the title changes.
 */
@Composable
private fun InfoCard(
    title: String,
    subtitle: String,
    footer: String,
    avatarUrl: String,
    isGroup: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    Column(
        Modifier
            .width(230.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(CardWhite)
            .pointerInput(title) { detectTapGestures(onTap = { onClick() }, onLongPress = { onLongPress() }) },
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(url = avatarUrl, name = title, size = 44.dp, isGroup = isGroup, cornerRadius = 10.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // The title is held to one line with an ellipsis, so long names do not change the
                // card height.
                Text(title, color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = TextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Divider, modifier = Modifier.padding(horizontal = 12.dp))
        Text(footer, color = TextTertiary, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp))
    }
}

@Composable
private fun GroupNoticeCard(
    payload: GroupNoticePayload,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onOpenImages: (List<String>, Int) -> Unit,
) {
    Column(
        Modifier
            .width(240.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(CardWhite)
            .pointerInput(payload) { detectTapGestures(onTap = { onClick() }, onLongPress = { onLongPress() }) }
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Campaign, contentDescription = null, tint = Orange, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("群公告", color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(6.dp))
        Text(payload.summary.ifBlank { "（无文字内容）" }, color = TextMain, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        // At most three thumbnails are shown, but a tap opens the viewer with the full image list
        // and the tapped index.
        if (payload.images.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                payload.images.take(3).forEachIndexed { index, url ->
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { onOpenImages(payload.images, index) },
                    )
                }
            }
        }
    }
}

@Composable
private fun MoneyCard(card: ChatCard, onClick: () -> Unit, onLongPress: () -> Unit) {
    // A card is "done", and drawn at 65% alpha, when its status is non-blank and neither "pending"
    // nor "active". "claimed" dims the card, while an empty status does not.
    val done = card.status.isNotBlank() && card.status != "pending" && card.status != "active"
    val (icon, title, footer) = when (card.kind) {
        // For red packets, known statuses replace the footer. Any other status, including pending,
        // falls back to the packet-type label.
        CardMessage.RED_PACKET -> Triple(
            Icons.Filled.Redeem,
            card.greeting.ifBlank { "恭喜发财，大吉大利" },
            when (card.status) {
                "claimed" -> "已领取"
                "finished" -> "已被领完"
                "expired" -> "已过期"
                else -> redPacketLabel(card)
            },
        )
        // The title shows the amount with "0" for blank. The footer shows accepted or refunded
        // state, otherwise the note or "转账".
        CardMessage.TRANSFER -> Triple(
            Icons.Filled.SwapHoriz,
            "${card.amount.ifBlank { "0" }} 橘子币",
            when (card.status) {
                "accepted" -> "已收款"
                "refunded" -> "已退还"
                else -> card.note.ifBlank { "转账" }
            },
        )
        else -> Triple(
            Icons.Filled.CardGiftcard,
            card.giftName.ifBlank { card.title.ifBlank { "礼物" } },
            listOf(card.giftValue, card.receiverName.takeIf { it.isNotBlank() }?.let { "送给 $it" }.orEmpty())
                .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "礼物" },
        )
    }
    // Gifts use one gradient and every other kind uses the other.
    val brush = if (card.kind == CardMessage.GIFT) {
        Brush.linearGradient(listOf(Color(0xFFB37CFF), Color(0xFF7C4DFF)))
    } else {
        Brush.linearGradient(listOf(Color(0xFFFFA53D), Color(0xFFFF6B2C)))
    }
    Column(
        Modifier
            .width(230.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(brush)
            .graphicsLayer { alpha = if (done) 0.65f else 1f }
            .pointerInput(card) { detectTapGestures(onTap = { onClick() }, onLongPress = { onLongPress() }) },
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(34.dp))
            Spacer(Modifier.width(10.dp))
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.15f)).padding(horizontal = 12.dp, vertical = 4.dp)) {
            Text(
                footer + when (card.kind) {
                    CardMessage.RED_PACKET -> " · 红包"
                    CardMessage.TRANSFER -> " · 转账"
                    else -> ""
                },
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * An explicit packetKind wins. Any other value falls back to "红包" for direct scope and to the
 * lucky-packet label otherwise.
 */
private fun redPacketLabel(card: ChatCard): String = when (card.packetKind) {
    "exclusive" -> "专属红包"
    "average" -> "平均红包"
    "lucky" -> "拼手气红包"
    else -> if (card.scope == "direct") "红包" else "拼手气红包"
}

@Composable
private fun CallCard(card: ChatCard, onClick: () -> Unit, onLongPress: () -> Unit) {
    // Any callType other than "video" is shown as a voice call.
    val video = card.callType == "video"
    // Blank parts are filtered before joining. A video call with a blank title and duration
    // "01:23" reads "视频通话 · 时长 01:23". A meeting reads "群会议", then the topic or title, then the
    // raw duration.
    val text = when (card.kind) {
        CardMessage.MEETING -> listOf("群会议", card.topic.ifBlank { card.title }, card.duration)
        else -> listOf(
            card.title.ifBlank { if (video) "视频通话" else "语音通话" },
            card.duration.takeIf { it.isNotBlank() }?.let { "时长 $it" }.orEmpty(),
        )
    }.filter { it.isNotBlank() }.joinToString(" · ")
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(CardWhite)
            .pointerInput(card) { detectTapGestures(onTap = { onClick() }, onLongPress = { onLongPress() }) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // MEETING is checked first, so meetings show the group icon regardless of callType.
        Icon(
            when {
                card.kind == CardMessage.MEETING -> Icons.Filled.Groups
                video -> Icons.Filled.Videocam
                else -> Icons.Filled.Call
            },
            contentDescription = null,
            tint = Orange,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(text, color = TextMain, fontSize = 14.sp)
    }
}

/**
 * 长按消息弹出的操作工具条，按消息类型列出可用动作，贴着气泡（在屏幕下半部分时显示在上方）。
 */
@Composable
internal fun MessageToolbarPopup(
    msg: Message,
    isMine: Boolean,
    isPinned: Boolean,
    canRecall: Boolean,
    anchorRect: IntRect,
    menuAbove: Boolean,
    onDismiss: () -> Unit,
    onAction: (MessageAction) -> Unit,
) {
    // Gap and margin are converted to pixels here because the position provider works in window
    // pixels.
    val density = LocalDensity.current
    val gapPx = with(density) { 8.dp.roundToPx() }
    val marginPx = with(density) { 8.dp.roundToPx() }
    val card = msg.isCard()
    // True only for cards that parse as money or as gifts. A failed parse counts as not money,
    // which keeps Forward and Favorite available.
    val moneyCard = card && ChatCard.parse(msg.content)?.let { it.isMoney || it.kind == CardMessage.GIFT } == true
    // Filtering keeps the enum's declaration order, so buttons always appear in that order. The
    // when is exhaustive, so adding a MessageAction entry requires a rule here.
    val actions = MessageAction.entries.filter { action ->
        when (action) {
            // Copy needs type "text" and a non-card message.
            MessageAction.Copy -> msg.type == "text" && !card
            MessageAction.Reply -> true
            MessageAction.Forward, MessageAction.Favorite -> !moneyCard
            MessageAction.MultiSelect -> true
            MessageAction.SaveVideo -> msg.isVideo()
            MessageAction.SaveSticker -> msg.type == "image" && !msg.isVideo()
            // Pinning is offered only when the message id is above zero.
            MessageAction.Pin -> msg.id > 0L
            MessageAction.Recall -> canRecall
            MessageAction.Delete -> true
            // Report is hidden for your own messages.
            MessageAction.Report -> !isMine
        }
    }
    Popup(
        popupPositionProvider = remember(anchorRect, menuAbove, gapPx, marginPx) {
            MessageToolbarPositionProvider(anchorRect, menuAbove, gapPx, marginPx)
        },
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xF02C2C2E))
                .padding(vertical = 6.dp, horizontal = 4.dp),
        ) {
            // Buttons are laid out five per row at 56dp each, 280dp plus padding, which fits the
            // 300dp cap. Seven actions give a row of five and a row of two.
            actions.chunked(5).forEach { line ->
                Row {
                    line.forEach { action ->
                        Column(
                            Modifier
                                .width(56.dp)
                                .heightIn(min = 54.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { onAction(action) }
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(action.icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.height(4.dp))
                            // Only the Pin label depends on state. It reads "取消置顶" when the
                            // message is already pinned, and the same Pin action is still sent.
                            Text(
                                if (action == MessageAction.Pin && isPinned) "取消置顶" else action.label,
                                color = Color.White,
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
