/*
 * Builds the chat screen's bottom input area and the helpers behind it. Hold-to-talk voice
 * messages run through three pieces. VoiceHoldBar keeps the recording flag, second counter and
 * timer job in remembered state and hands them to voiceHoldBarStart and voiceHoldBarFinish. It
 * also mirrors them into a VoiceRecordingState, which VoiceRecordingOverlay reads. ChatInputBar
 * swaps between the text field and the voice-bar slot and opens the emoji or plus panels by
 * writing the shared inputPanel state. The TextFieldValue extensions and mentionQuery edit or read
 * the draft around the cursor for emoji insertion, deletion and @-mentions, while the panels and
 * bars only render and report taps through callbacks.
 */
package cn.prilavik.chat.ui.screens.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.prilavik.chat.data.model.GroupMentionMember
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.Sticker
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.FieldBg
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.ui.theme.TextTertiary
import cn.prilavik.chat.util.VoiceRecorder
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 单条语音最长 60 秒，到时自动结束并发送。 */
internal const val VOICE_MAX_SECONDS = 60

/** 表情面板里的常用 emoji。 */
internal val ChatEmojis: List<String> = listOf(
    "😀", "😁", "😂", "🤣", "😃", "😄", "😅", "😆", "😉", "😊", "😋", "😎", "😍", "😘", "🥰", "😗",
    "😙", "😚", "🙂", "🤗", "🤩", "🤔", "🤨", "😐", "😑", "😶", "🙄", "😏", "😣", "😥", "😮", "🤐",
    "😯", "😪", "😫", "🥱", "😴", "😌", "😛", "😜", "😝", "🤤", "😒", "😓", "😔", "😕", "🙃", "🤑",
    "😲", "🙁", "😖", "😞", "😟", "😤", "😢", "😭", "😦", "😧", "😨", "😩", "🤯", "😬", "😰", "😱",
    "🥵", "🥶", "😳", "🤪", "😵", "🥴", "😠", "😡", "🤬", "😷", "🤒", "🤕", "🤢", "🤮", "🤧", "😇",
    "🥳", "🥺", "🤠", "🤡", "🤥", "🤫", "🤭", "🧐", "🤓", "😈", "👻", "💀", "👽", "🤖", "💩", "😺",
    "👍", "👎", "👌", "✌️", "🤞", "🤝", "🙏", "👏", "🙌", "💪", "👋", "🤙", "👀", "🧡", "❤️", "💔",
    "💯", "🔥", "✨", "🎉", "🎁", "🧧", "🌹", "🍊", "🍺", "☕", "🍰", "🌙", "☀️", "⭐", "💤", "💰",
)

/**
 * 按住说话开始：没有麦克风权限时先申请（被永久拒绝则提示去设置）；
 * 开始录音并每秒计时，到达上限时自动结束并发送。
 */
internal fun voiceHoldBarStart(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    permanentlyDenied: MutableState<Boolean>,
    showPermissionDenied: MutableState<Boolean>,
    currentOnError: State<(String) -> Unit>,
    seconds: MutableIntState,
    cancelHint: MutableState<Boolean>,
    timer: MutableState<Job?>,
    currentOnSend: State<(File, Int) -> Unit>,
) {
    // hasPermission caches a successful check, so the system permission lookup runs only until the
    // first time it passes.
    if (!hasPermission.value) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // Without permission this press never records: it either raises the settings hint (when
        // permanentlyDenied is already set) or starts the system request, and the user must press
        // again after granting.
        if (!granted) {
            if (permanentlyDenied.value) showPermissionDenied.value = true
            else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        hasPermission.value = true
    }
    // Blocks a second start while already recording, which would otherwise start a second
    // recording and timer.
    if (recording.value) return
    // If the recorder refuses to start, no state has changed yet, so the bar keeps its idle look
    // and only the error callback fires.
    if (!recorder.start()) {
        currentOnError.value("录音启动失败，请检查麦克风是否被占用")
        return
    }
    recording.value = true
    // Counter and cancel hint are reset before the timer starts, so the overlay begins at 0
    // seconds in send mode.
    seconds.intValue = 0
    cancelHint.value = false
    // Any leftover timer job is cancelled, so only one ticking loop updates seconds at a time.
    timer.value?.cancel()
    // The loop ticks once per second and counts only whole elapsed seconds, so a press released
    // after 1.9 s leaves seconds at 1.
    timer.value = scope.launch {
        while (isActive) {
            delay(1_000)
            seconds.intValue++
            if (seconds.intValue >= VOICE_MAX_SECONDS) {
                // After the 60th tick seconds reaches the limit and the recording is finished as a
                // send; break leaves the loop right away, although finish also cancels this job.
                voiceHoldBarFinish(recorder, recording, timer, seconds, cancelHint, currentOnSend, currentOnError, true)
                break
            }
        }
    }
}

/**
 * 松手结束：[sameAsRecordingStart] 为 true 时发送（手指没有上滑取消），否则丢弃录音。
 * 不到 1 秒的录音不发送。
 */
internal fun voiceHoldBarFinish(
    recorder: VoiceRecorder,
    recording: MutableState<Boolean>,
    timer: MutableState<Job?>,
    seconds: MutableIntState,
    cancelHint: MutableState<Boolean>,
    currentOnSend: State<(File, Int) -> Unit>,
    currentOnError: State<(String) -> Unit>,
    sameAsRecordingStart: Boolean,
) {
    // Returning early when not recording makes a second call harmless, e.g. the finger lifting
    // after the 60-second auto-finish has already sent the clip.
    if (!recording.value) return
    // The job is read and cleared first but cancelled only at the very end, as the closing comment
    // explains.
    val job = timer.value
    timer.value = null
    recording.value = false
    // elapsed is captured before the reset so the too-short check below uses the real tick count.
    val elapsed = seconds.intValue
    seconds.intValue = 0
    cancelHint.value = false
    if (sameAsRecordingStart) {
        // A null result from stop() is reported as a failure; otherwise the pair's file and number
        // go to onSend, and the tick count serves only the too-short check.
        val result = recorder.stop()
        when {
            result == null -> currentOnError.value("录音失败，请重试")
            // elapsed < 1 means the finger lifted before the first one-second tick, e.g. at 0.8 s;
            // the file is deleted and nothing is sent.
            elapsed < 1 -> {
                result.first.delete()
                currentOnError.value("说话时间太短")
            }
            else -> currentOnSend.value(result.first, result.second)
        }
    } else {
        // A cancelled gesture discards the recording through the recorder and reports no error.
        recorder.cancel()
    }
    // 自动结束时本函数就在计时协程里执行，最后再取消它。
    job?.cancel()
}

/** 「按住 说话」条：按下开始录音，上滑取消，松开发送。 */
@Composable
internal fun VoiceHoldBar(
    recorder: VoiceRecorder,
    state: VoiceRecordingState,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasPermission: MutableState<Boolean>,
    permanentlyDenied: MutableState<Boolean>,
    showPermissionDenied: MutableState<Boolean>,
    onSend: (File, Int) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is needed for the microphone permission check in voiceHoldBarStart.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This bar owns these states and passes them by reference to the start and finish helpers and
    // to the timer coroutine, which change them directly.
    val recording = remember { mutableStateOf(false) }
    val seconds = remember { mutableIntStateOf(0) }
    val cancelHint = remember { mutableStateOf(false) }
    val timer = remember { mutableStateOf<Job?>(null) }
    // rememberUpdatedState lets the long-running pointer loop and timer call the newest onSend and
    // onError without restarting the gesture handler when the lambdas change.
    val currentOnSend = rememberUpdatedState(onSend)
    val currentOnError = rememberUpdatedState(onError)
    // 屏幕上的录音浮层读 VoiceRecordingState。
    // The seconds are read during composition, not in the SideEffect, so each tick recomposes the bar.
    val shownSeconds = seconds.intValue
    // Runs after each successful composition and copies the local state into the shared
    // VoiceRecordingState, so the overlay shows the same values as the bar.
    SideEffect {
        state.active = recording.value
        state.seconds = shownSeconds
        state.cancel = cancelHint.value
    }
    // Keyed on recorder, so the effect is disposed and set up again when a different recorder is
    // passed; it gets the shared state and the timer job.
    DisposableEffect(recorder) { VoiceHoldDisposableEffect(recorder, state, timer) }
    Box(
        modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (recording.value) TextTertiary.copy(alpha = 0.25f) else FieldBg)
            .pointerInput(recorder) {
                // Because pointerInput is keyed on recorder, this loop restarts only when the
                // recorder changes; each pass handles one gesture through awaitVoiceHoldGesture,
                // which gets all the shared state.
                awaitPointerEventScope {
                    while (true) {
                        awaitVoiceHoldGesture(
                            context,
                            permissionLauncher,
                            recorder,
                            scope,
                            recording,
                            hasPermission,
                            permanentlyDenied,
                            showPermissionDenied,
                            currentOnError,
                            seconds,
                            cancelHint,
                            timer,
                            currentOnSend,
                        )
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Label order matters: the idle text wins whenever nothing is recording, so the cancel
        // text can only appear during a recording.
        Text(
            when {
                !recording.value -> "按住 说话"
                cancelHint.value -> "松开 取消"
                else -> "松开 发送"
            },
            color = TextMain,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** 录音中的浮层：秒数与「上滑取消」提示。 */
@Composable
internal fun VoiceRecordingOverlay(state: VoiceRecordingState, modifier: Modifier = Modifier) {
    // Nothing is drawn unless a recording is active, so the caller can keep the overlay in its
    // layout all the time.
    if (!state.active) return
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (state.cancel) Color(0xE0D9443C) else Color(0xCC222222))
            .padding(horizontal = 28.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            if (state.cancel) Icons.Filled.Close else Icons.Filled.Mic,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(42.dp),
        )
        Spacer(Modifier.height(8.dp))
        // Shows elapsed seconds against the limit, e.g. 12" / 60" twelve seconds in.
        Text("${state.seconds}\" / ${VOICE_MAX_SECONDS}\"", color = Color.White, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        Text(if (state.cancel) "松开手指，取消发送" else "手指上滑，取消发送", color = Color.White, fontSize = 12.sp)
    }
}

/** 输入栏：语音/键盘切换、输入框（或按住说话）、表情、加号/发送。 */
@Composable
internal fun ChatInputBar(
    input: MutableState<TextFieldValue>,
    voiceMode: MutableState<Boolean>,
    inputPanel: MutableState<InputPanel>,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    onSend: () -> Unit,
    voiceHoldBar: @Composable () -> Unit,
) {
    // Bottom alignment keeps the buttons on the last line as the text field grows to five lines.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Bg)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Toggling voice mode always closes any open panel; when switching back to text it asks
        // for focus, inside runCatching so a failed focus request cannot crash the click.
        IconButton(onClick = {
            voiceMode.value = !voiceMode.value
            inputPanel.value = InputPanel.NONE
            if (!voiceMode.value) runCatching { focusRequester.requestFocus() }
        }) {
            Icon(
                if (voiceMode.value) Icons.Filled.Keyboard else Icons.Filled.Mic,
                contentDescription = if (voiceMode.value) "键盘" else "语音",
                tint = TextMain,
            )
        }
        Box(Modifier.weight(1f).padding(vertical = 5.dp)) {
            if (voiceMode.value) {
                // The voice bar comes from the caller as a slot, so the recorder and permission
                // wiring stay outside this composable.
                voiceHoldBar()
            } else {
                // Grows up to five lines and calls onFocused every time it gains focus.
                BasicTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    textStyle = TextStyle(color = TextMain, fontSize = 16.sp, lineHeight = 22.sp),
                    cursorBrush = SolidColor(Orange),
                    maxLines = 5,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 38.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(CardWhite)
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged { if (it.isFocused) onFocused() },
                )
            }
        }
        // Opening emoji always leaves voice mode; pressing again while EMOJI is open closes the
        // panel, and the icon switches to a keyboard while it is open.
        IconButton(onClick = {
            voiceMode.value = false
            inputPanel.value = if (inputPanel.value == InputPanel.EMOJI) InputPanel.NONE else InputPanel.EMOJI
        }) {
            Icon(
                if (inputPanel.value == InputPanel.EMOJI) Icons.Filled.Keyboard else Icons.Filled.EmojiEmotions,
                contentDescription = "表情",
                tint = TextMain,
            )
        }
        // The send button replaces the plus button only in text mode with non-blank text, so a
        // draft of only spaces still shows the plus button.
        if (!voiceMode.value && input.value.text.isNotBlank()) {
            Box(
                Modifier
                    .padding(start = 2.dp, end = 4.dp, bottom = 6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Orange)
                    .clickable(onClick = onSend)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) { Text("发送", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
        } else {
            // Like the emoji button, this leaves voice mode and toggles the PLUS panel on and off.
            IconButton(onClick = {
                voiceMode.value = false
                inputPanel.value = if (inputPanel.value == InputPanel.PLUS) InputPanel.NONE else InputPanel.PLUS
            }) {
                Icon(Icons.Filled.AddCircleOutline, contentDescription = "更多", tint = TextMain)
            }
        }
    }
}

/** 回复预览条。 */
@Composable
internal fun ReplyPreviewBar(target: Message, isGroup: Boolean, onClose: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Bg)
            .padding(start = 14.dp, end = 4.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the literal 对方 when the sender label is blank, and the whole line is cut to one
        // line with an ellipsis.
        Text(
            "回复 ${target.senderLabel(isGroup).ifBlank { "对方" }}：${target.preview}",
            color = TextSecondary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(FieldBg)
                .padding(horizontal = 8.dp, vertical = 5.dp),
        )
        IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "取消回复", tint = TextTertiary, modifier = Modifier.size(16.dp))
        }
    }
}

/** 在光标处插入一段文字。 */
internal fun TextFieldValue.insertAtCursor(insert: String): TextFieldValue {
    // Both ends are clamped to the text, and any selected range is replaced. Example: text abcd
    // with selection 1..3 and insert X gives aXd with the cursor at 2, right after the insert.
    val start = selection.min.coerceIn(0, text.length)
    val end = selection.max.coerceIn(0, text.length)
    val next = text.substring(0, start) + insert + text.substring(end)
    return TextFieldValue(next, TextRange(start + insert.length))
}

/** 删掉光标前的一个字符（emoji 按码点处理）。 */
internal fun TextFieldValue.deleteBeforeCursor(): TextFieldValue {
    // A non-collapsed selection is removed as a whole; otherwise one code point before the cursor
    // is deleted, so a surrogate pair is never split.
    val cursor = selection.min.coerceIn(0, text.length)
    if (!selection.collapsed) {
        return TextFieldValue(text.substring(0, selection.min) + text.substring(selection.max), TextRange(selection.min))
    }
    // With the cursor at the start there is nothing to delete, so the same value is returned.
    if (cursor == 0) return this
    val before = text.substring(0, cursor)
    // offsetByCodePoints steps back one full code point, which is two chars for a surrogate-pair
    // emoji.
    var cut = before.offsetByCodePoints(before.length, -1)
    // 带变体选择符的 emoji（如 ❤️）一起删掉。
    if (cut > 0 && before[cut] == '\uFE0F') cut = before.offsetByCodePoints(cut, -1)
    return TextFieldValue(text.substring(0, cut) + text.substring(cursor), TextRange(cut))
}

/** 光标前正在输入的 @ 关键字；没有时返回 null。 */
internal fun mentionQuery(value: TextFieldValue): String? {
    // Looks back from the cursor to the last @. The text after it counts as the query only if it
    // has no whitespace or further @ and is at most 20 chars.
    val cursor = value.selection.min.coerceIn(0, value.text.length)
    val before = value.text.substring(0, cursor)
    val at = before.lastIndexOf('@')
    if (at < 0) return null
    val query = before.substring(at + 1)
    // Example: hi @zh with the cursor at the end gives zh; hi @zh x gives null because of the
    // space; a cursor right after @ gives an empty query rather than null.
    if (query.any { it.isWhitespace() || it == '@' } || query.length > 20) return null
    return query
}

/** 把光标前的「@关键字」换成「@昵称 」。 */
internal fun TextFieldValue.completeMention(name: String): TextFieldValue {
    // Replaces everything from the last @ before the cursor up to the cursor and keeps the text
    // after the cursor. Example: hi @zh with the cursor at the end and name Zhang becomes hi
    // @Zhang plus a space, with the cursor at 3 + 7 = 10. With no @ before the cursor it just
    // inserts @name and a space at the cursor.
    val cursor = selection.min.coerceIn(0, text.length)
    val at = text.substring(0, cursor).lastIndexOf('@')
    if (at < 0) return insertAtCursor("@$name ")
    val insert = "@$name "
    val next = text.substring(0, at) + insert + text.substring(cursor)
    return TextFieldValue(next, TextRange(at + insert.length))
}

/** 群里输入 @ 时弹出的成员列表。 */
@Composable
internal fun MentionPicker(
    members: List<GroupMentionMember>,
    loading: Boolean,
    restricted: Boolean,
    onPick: (GroupMentionMember) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(CardWhite),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("选择提醒的人", color = TextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Icon(
                Icons.Filled.Close,
                contentDescription = "关闭",
                tint = TextTertiary,
                modifier = Modifier.size(18.dp).clickable(onClick = onDismiss),
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = Divider)
        // A spinner shows only while loading with nothing to list; if loading while members are
        // already present, the list stays visible.
        when {
            loading && members.isEmpty() -> Box(Modifier.fillMaxWidth().height(64.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Orange, strokeWidth = 2.dp)
            }
            // restricted chooses between the members-hidden message and the no-match message.
            members.isEmpty() -> Text(
                if (restricted) "群成员信息已隐藏" else "没有匹配的成员",
                color = TextTertiary,
                fontSize = 12.sp,
                modifier = Modifier.padding(14.dp),
            )
            else -> LazyColumn(Modifier.heightIn(max = 220.dp)) {
                // Members are keyed by id, and lazy lists reject duplicate keys, so ids must be
                // unique. The list is capped at 220 dp and scrolls beyond that.
                items(members, key = { it.id }) { m ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onPick(m) }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(url = m.avatar, name = m.displayName, size = 30.dp, cornerRadius = 8.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(m.displayName, color = TextMain, fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1f))
                        // The role tag shows only when roleLabel is non-empty.
                        if (m.roleLabel.isNotEmpty()) Text(m.roleLabel, color = Orange, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** 表情面板：emoji 与我收藏的表情包两个分页。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun EmojiPanel(
    tab: MutableState<EmojiPanelTab>,
    stickers: List<Sticker>,
    stickersLoading: Boolean,
    stickerUploading: Boolean,
    onEmoji: (String) -> Unit,
    onBackspace: () -> Unit,
    onSticker: (Sticker) -> Unit,
    onStickerLongPress: (Sticker) -> Unit,
    onAddSticker: () -> Unit,
) {
    // The panel has a fixed 260 dp height; the content Box gets whatever the tab row leaves.
    Column(Modifier.fillMaxWidth().height(260.dp).background(Bg)) {
        Box(Modifier.weight(1f)) {
            when (tab.value) {
                EmojiPanelTab.EMOJI -> {
                    // Eight fixed columns of square cells; a tap passes that emoji string to
                    // onEmoji.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(8),
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    ) {
                        items(ChatEmojis) { emoji ->
                            Box(
                                Modifier
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(6.dp))
                                    .clickable { onEmoji(emoji) },
                                contentAlignment = Alignment.Center,
                            ) { Text(emoji, fontSize = 24.sp) }
                        }
                    }
                    // Declared after the grid in the same Box, so the backspace button floats over
                    // the grid's bottom-right corner.
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(12.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(CardWhite)
                            .clickable(onClick = onBackspace)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "删除", tint = TextMain, modifier = Modifier.size(20.dp))
                    }
                }
                EmojiPanelTab.STICKERS -> {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier.fillMaxSize().padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The add tile is always the first cell, even with no stickers; while an
                        // upload runs it is disabled and shows a spinner.
                        item(key = "add") {
                            Box(
                                Modifier
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(CardWhite)
                                    .clickable(enabled = !stickerUploading, onClick = onAddSticker),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (stickerUploading) {
                                    CircularProgressIndicator(Modifier.size(20.dp), color = Orange, strokeWidth = 2.dp)
                                } else {
                                    Icon(Icons.Filled.Add, contentDescription = "添加表情", tint = TextTertiary)
                                }
                            }
                        }
                        // Stickers are keyed by id; a tap goes to onSticker and a long press to
                        // onStickerLongPress.
                        items(stickers, key = { it.id }) { sticker ->
                            AsyncImage(
                                model = sticker.url,
                                contentDescription = "表情",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(CardWhite)
                                    .combinedClickable(
                                        onClick = { onSticker(sticker) },
                                        onLongClick = { onStickerLongPress(sticker) },
                                    )
                                    .padding(4.dp),
                            )
                        }
                    }
                    // The centred spinner is overlaid only while loading with no stickers yet, so
                    // the add tile stays usable.
                    if (stickersLoading && stickers.isEmpty()) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center).size(24.dp), color = Orange, strokeWidth = 2.dp)
                    }
                }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Divider)
        Row(Modifier.fillMaxWidth().background(CardWhite)) {
            // One tab per EmojiPanelTab entry: EMOJI is labelled 表情 and any other entry 收藏, and a
            // tap writes the shared tab state.
            EmojiPanelTab.entries.forEach { t ->
                val selected = t == tab.value
                Box(
                    Modifier
                        .clickable { tab.value = t }
                        .background(if (selected) Bg else CardWhite)
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                ) {
                    Text(
                        if (t == EmojiPanelTab.EMOJI) "表情" else "收藏",
                        color = if (selected) Orange else TextSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/** 「+」面板：相册、拍摄、红包、转账、礼物、名片、通话等入口。 */
@Composable
internal fun PlusPanel(actions: List<PlusAction>) {
    // Four columns in a fixed 220 dp area; the grid scrolls when the actions need more rows.
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.fillMaxWidth().height(220.dp).background(Bg).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Actions are keyed by label, so two actions with the same label would clash as lazy-grid
        // keys.
        items(actions, key = { it.label }) { action ->
            PlusTile(action.icon, action.label, action.onClick)
        }
    }
}

/**
 * One tile: an icon in a 56 dp rounded square with the label below. The whole column is the click
 * target, and the label also serves as the icon's content description.
 */
@Composable
private fun PlusTile(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick)) {
        Box(
            Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(CardWhite),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = label, tint = TextMain, modifier = Modifier.size(28.dp)) }
        Spacer(Modifier.height(6.dp))
        Text(label, color = TextSecondary, fontSize = 12.sp)
    }
}

/** 禁言时替代输入栏的提示条。 */
@Composable
internal fun InputLockedBar(text: String) {
    // Takes the input bar's place and shows the given text centred in a field-coloured box.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Bg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            text,
            color = TextTertiary,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(FieldBg)
                .padding(vertical = 10.dp),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
    }
}
