package cn.prilavik.chat.ui.screens.meeting

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.live.MeetingRoom
import cn.prilavik.chat.live.MeetingSession
import cn.prilavik.chat.live.MeetingState
import cn.prilavik.chat.ui.components.JuziSnackbarHost
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.util.VideoUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/** 群语音通话页的状态（连接状态本身取自 [MeetingRoom.state]）。 */
data class GroupCallUiState(
    /** 正在发起 / 加入 */
    val joining: Boolean = true,
    /** 发起 / 加入失败的原因 */
    val error: String? = null,
    val title: String = "",
    /** 通话开始时间（毫秒），计时从此算起 */
    val startedAt: Long = 0L,
    /** 正在挂断 */
    val hangingUp: Boolean = false,
)

/**
 * 挂断：离开房间；房间里只剩自己时顺带结束本次群通话（结束失败不影响离开），然后退出通话页。
 */
internal fun hangUpGroupCall(
    scope: CoroutineScope,
    state: MutableState<GroupCallUiState>,
    container: AppContainer,
    groupId: Long,
    navigator: Navigator,
    context: Context,
    room: MeetingRoom,
) {
    if (state.value.hangingUp) return
    state.value = state.value.copy(hangingUp = true)
    val wasConnected = room.state.value == MeetingState.CONNECTED
    val alone = wasConnected && room.participantCount.value <= 1
    leaveMeetingRoom(room)
    scope.launch {
        if (alone) {
            try {
                container.chat.endGroupCall(groupId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 无权结束或已结束：自己已离开即可
            }
        }
        if (wasConnected) showCreamToast(context, "已退出群通话")
        navigator.pop()
    }
}

/**
 * 返回键：通话已接通时收起到悬浮窗（房间保持），否则按挂断处理。
 */
internal fun handleGroupCallBack(
    scope: CoroutineScope,
    state: MutableState<GroupCallUiState>,
    container: AppContainer,
    groupId: Long,
    navigator: Navigator,
    context: Context,
    room: MeetingRoom,
) {
    if (state.value.hangingUp) return
    if (room.state.value == MeetingState.CONNECTED) {
        MeetingSession.minimize()
        navigator.pop()
    } else {
        hangUpGroupCall(scope, state, container, groupId, navigator, context, room)
    }
}

/**
 * 群语音通话：进入即发起（已有进行中的通话则加入），开关麦、扬声器、挂断；返回键最小化为悬浮窗，
 * 离开应用时自动画中画。
 */
@Composable
fun GroupCallScreen(
    container: AppContainer,
    navigator: Navigator,
    groupId: Long,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val room = container.meetingRoom
    val state = remember { mutableStateOf(GroupCallUiState()) }
    val me by container.session.userFlow.collectAsStateWithLifecycle()

    val roomState by room.state.collectAsStateWithLifecycle()
    val participants by room.participants.collectAsStateWithLifecycle()
    val micOn by room.micOn.collectAsStateWithLifecycle()
    var speakerOn by remember { mutableStateOf(true) }
    var detail by remember { mutableStateOf<GroupDetail?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val inPip = rememberInPictureInPicture()
    val connected = roomState == MeetingState.CONNECTED
    val ui = state.value

    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { enableMic(room) } else scope.launch { showMicPermissionDeniedSnackbar(snack) }
    }

    DisposableEffect(groupId) {
        MeetingSession.enterScreen(groupId, "call")
        MeetingSession.pipEnabled.value = true
        GroupCallDisposeEffect(groupId, container)
    }
    BackHandler(onBack = GroupCallBackAction(scope, state, container, groupId, navigator, context, room))
    val hangUp = GroupCallHangUpAction(scope, state, container, groupId, navigator, context, room)

    // 发起或加入；已连着本群的通话（从悬浮窗还原）时不重连
    LaunchedEffect(groupId, attempt) {
        state.value = state.value.copy(joining = true, error = null)
        val d = try {
            container.social.groupDetail(groupId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        detail = d
        val key = "$groupId:call"
        val active = d?.activeCall
        if (room.state.value == MeetingState.CONNECTED && connectedMeetingKey == key) {
            val startedAt = active?.let { System.currentTimeMillis() - it.durationSeconds * 1000L }
                ?: MeetingSession.state.value?.startedAt ?: System.currentTimeMillis()
            MeetingSession.enterScreen(groupId, "call", active?.title.orEmpty(), startedAt)
            state.value = state.value.copy(joining = false, title = active?.title.orEmpty(), startedAt = startedAt)
            return@LaunchedEffect
        }
        val result = container.calls.startGroupCall(groupId, "voice")
        if (result == null) {
            state.value = state.value.copy(joining = false, error = "发起群通话失败，请稍后重试")
            return@LaunchedEffect
        }
        val startedAt = System.currentTimeMillis() - result.meeting.durationSeconds * 1000L
        MeetingSession.enterScreen(groupId, "call", result.meeting.title, startedAt)
        state.value = state.value.copy(title = result.meeting.title, startedAt = startedAt)
        val sfu = result.sfu
        if (sfu == null || !sfu.ready) {
            state.value = state.value.copy(joining = false, error = "通话服务暂不可用，请稍后重试")
            return@LaunchedEffect
        }
        try {
            room.connect(sfu.url, sfu.token)
            connectedMeetingKey = key
            state.value = state.value.copy(joining = false)
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.value = state.value.copy(joining = false, error = e.message?.takeIf { it.isNotBlank() } ?: "加入群通话失败，请稍后重试")
        }
    }

    // 群通话被结束：确认本群已无进行中的通话后退出
    LaunchedEffect(groupId) {
        container.appState.events
            .filterIsInstance<AppEvent.GroupSessionEnded>()
            .filter { it.groupId == groupId }
            .collect {
                val stillOn = try {
                    container.social.groupDetail(groupId).activeCall != null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    true
                }
                if (!stillOn && !state.value.hangingUp) {
                    state.value = state.value.copy(hangingUp = true)
                    toast(context, "群通话已结束")
                    leaveMeetingRoom(room)
                    navigator.pop()
                }
            }
    }

    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000L)
        }
    }

    val members = detail?.members.orEmpty()
    val memberById = remember(members) { members.associateBy { it.user.id.toString() } }
    val shown = participants.map { p ->
        val member = memberById[p.identity]
        p.copy(
            name = when {
                p.isLocal -> me?.displayName ?: p.name
                member != null && (p.name.isBlank() || p.name == p.identity) -> member.displayName
                else -> p.name
            },
        )
    }
    val avatars: Map<String, String> = buildMap {
        members.forEach { put(it.user.id.toString(), it.user.avatar) }
        shown.firstOrNull { it.isLocal }?.let { put(it.identity, me?.avatar.orEmpty()) }
    }
    val groupName = detail?.group?.name?.takeIf { it.isNotBlank() } ?: "群聊"
    val durationSec = if (ui.startedAt > 0L) ((now - ui.startedAt) / 1000L).toInt() else 0
    val status = when {
        ui.hangingUp -> "正在挂断…"
        ui.error != null && !connected -> ui.error
        connected -> "通话中 · ${VideoUtil.formatDuration(durationSec)}"
        else -> "正在加入…"
    }

    val toggleMic: () -> Unit = {
        when {
            micOn -> scope.launch { room.setMic(false) }
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                scope.launch { enableMic(room) }
            else -> micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    if (inPip) {
        Box(
            Modifier
                .fillMaxSize()
                .background(MeetingBg),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("群通话", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(groupName, color = MeetingTextDim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(status, color = MeetingTextDim, fontSize = 11.sp)
            }
        }
        return
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MeetingBg),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = GroupCallBackAction(scope, state, container, groupId, navigator, context, room)) {
                    Icon(Icons.Filled.PictureInPictureAlt, "最小化", tint = Color.White)
                }
            }
            Text(
                ui.title.ifBlank { "群语音通话" },
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(groupName, color = MeetingTextDim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Text(status, color = if (ui.error != null && !connected) MeetingRed else MeetingTextDim, fontSize = 13.sp)

            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    ui.error != null && !connected && !ui.joining -> Row {
                        TextButton(onClick = { attempt++ }) { Text("重试", color = orange) }
                        TextButton(onClick = hangUp) { Text("返回", color = MeetingTextDim) }
                    }
                    !connected -> CircularProgressIndicator(color = orange, strokeWidth = 3.dp, modifier = Modifier.size(36.dp))
                    else -> Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        shown.chunked(3).forEach { row ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                                row.forEach { p ->
                                    MeetingMemberBadge(p, avatars[p.identity].orEmpty(), 64.dp, false, false) {}
                                }
                                repeat(3 - row.size) { Spacer(Modifier.width(92.dp)) }
                            }
                        }
                    }
                }
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 28.dp, top = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MeetingControlButton(
                    icon = if (micOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                    label = if (micOn) "麦克风已开" else "麦克风已关",
                    active = micOn,
                    onClick = { if (connected) toggleMic() },
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(MeetingRed)
                            .clickable(enabled = !ui.hangingUp, onClick = hangUp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.CallEnd, "挂断", tint = Color.White, modifier = Modifier.size(30.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("挂断", color = MeetingTextDim, fontSize = 11.sp)
                }
                MeetingControlButton(
                    icon = if (speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                    label = if (speakerOn) "扬声器已开" else "扬声器已关",
                    active = speakerOn,
                    onClick = {
                        speakerOn = !speakerOn
                        room.setSpeaker(speakerOn)
                    },
                )
            }
        }

        JuziSnackbarHost(
            snack,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 120.dp),
        )
    }
}
