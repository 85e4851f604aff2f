/*
 * Renders the full-screen call UI for one CallUiState and routes its buttons to CallCenter or to
 * the onMinimize callback. CallOverlay collects the media state and the LiveKit room flows, then
 * uses the video layout only for an active video call; every other case, including ringing or
 * ended video calls, uses the audio layout. Microphone and camera permissions are checked before
 * accepting an incoming call and once per outgoing call. A single permission launcher serves both
 * paths, and the acceptPending flag tells its callback whether a grant should go on to accept().
 * The helpers below build the shared buttons, the status labels and the retry/hang-up row shown
 * when media fails.
 */
package cn.prilavik.chat.ui.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.call.CallCenter
import cn.prilavik.chat.data.call.CallMediaState
import cn.prilavik.chat.data.call.CallMediaStatus
import cn.prilavik.chat.data.model.CallPhase
import cn.prilavik.chat.data.model.CallUiState
import cn.prilavik.chat.live.LiveVideoView
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.green
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.util.VideoUtil
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/**
 * 通话界面。
 *
 * 音频通话为居中头像 + 计时 + 圆形麦克风/扬声器控制 + 绿色接听/红色挂断；
 * 视频通话（通话中）为对方全屏视频 + 自视小窗 + 底部麦克风/扬声器/摄像头/切换/挂断。
 *
 * 接听时校验 RECORD_AUDIO（+ 视频通话的 CAMERA），未授权则申请，授权后才调 accept()；
 * 用户拒绝则调 permissionDenied()。去电响铃时同样校验/申请一次。
 *
 * 返回手势：通话未结束时点返回键挂断。
 */
@Composable
fun CallOverlay(
    state: CallUiState,
    duration: Int,
    calls: CallCenter,
    onMinimize: () -> Unit,
) {
    // Everything below branches on this phase: back handling, the outgoing permission request and
    // the choice between the two layouts.
    val phase = state.phase
    // Back stays enabled in every phase except ENDED, so back during incoming ringing also goes
    // through hangUp() rather than reject(). Once the call has ended, back falls through to
    // whatever handler sits below this overlay.
    BackHandler(enabled = phase != CallPhase.ENDED) {
        calls.hangUp()
    }

    // The flows are collected only while the lifecycle is at least STARTED, so these values can
    // lag behind the flows while the screen is stopped and catch up when it returns.
    val mediaState by calls.mediaState.collectAsStateWithLifecycle()
    // The room can be null, and the video layout draws a track only when both the room and that
    // track are present.
    val room by calls.liveRoom.roomState.collectAsStateWithLifecycle()
    val remoteVideo by calls.liveRoom.remoteVideo.collectAsStateWithLifecycle()
    val localVideo by calls.liveRoom.localVideo.collectAsStateWithLifecycle()
    // micOn, cameraOn and speakerOn come straight from the live room, so each toggle below reads
    // the current value and sends its opposite. A toggle's icon changes only after the room
    // reports the new state.
    val micOn by calls.liveRoom.micOn.collectAsStateWithLifecycle()
    val cameraOn by calls.liveRoom.cameraOn.collectAsStateWithLifecycle()
    val speakerOn by calls.liveRoom.speakerOn.collectAsStateWithLifecycle()

    // Captured here because the permission checks run in callbacks and effects, where LocalContext
    // cannot be read.
    val context = LocalContext.current
    // 按 call.id 重置：接听待续标记、去电是否已申请过权限。
    val acceptPending = remember(state.call.id) { mutableStateOf(false) }
    // This flag stops the outgoing request from being repeated when the effect reruns for the same
    // call, for example when the phase leaves OUTGOING_RINGING and comes back.
    val askedOutgoing = remember(state.call.id) { mutableStateOf(false) }

    // One launcher serves both incoming and outgoing calls. Its callback tells them apart only
    // through acceptPending, which acceptWithPermission sets just before it launches the request.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result.isNotEmpty() && result.values.all { it }
        // The pending flag is read and then cleared before anything else runs, so one grant leads
        // to at most one accept() call. Example: incoming call, Allow → pending is true →
        // accept(). Outgoing call, Allow → pending is false → nothing further happens.
        val pending = acceptPending.value
        acceptPending.value = false
        if (granted) {
            if (pending) calls.accept()
        } else {
            // A denial from either path, including a partial one such as microphone allowed but
            // camera refused on a video call, reports permissionDenied().
            calls.permissionDenied()
        }
    }

    // 去电响铃时主动校验/申请麦克风（+摄像头）。
    LaunchedEffect(state.call.id, state.phase) {
        // Both keys are needed: a new call.id resets askedOutgoing through remember, and a phase
        // change reruns the effect so the request fires once the call reaches OUTGOING_RINGING.
        if (state.phase == CallPhase.OUTGOING_RINGING && !askedOutgoing.value) {
            askedOutgoing.value = true
            val missing = missingPermissions(state, context)
            // When everything is already granted, no dialog opens, and because askedOutgoing is
            // already true the check is not repeated for this call.
            if (missing.isNotEmpty()) permissionLauncher.launch(missing)
        }
    }

    // Both conditions must hold. A video call that is still ringing or has ended is shown with the
    // audio layout, and callIcon marks it with the video icon.
    if (state.isVideo && state.phase == CallPhase.ACTIVE) {
        // The mute toggle passes micOn unchanged as the muted flag: with the mic on,
        // setMuted(true) mutes it; with it off, setMuted(false) unmutes it.
        VideoCallContent(
            state = state,
            duration = duration,
            media = mediaState,
            room = room,
            remoteTrack = remoteVideo,
            localTrack = localVideo,
            micOn = micOn,
            cameraOn = cameraOn,
            speakerOn = speakerOn,
            onToggleMute = { calls.setMuted(micOn) },  // micOn 反转
            onToggleSpeaker = { calls.setSpeaker(!speakerOn) },
            onToggleCamera = { calls.setCamera(!cameraOn) },
            onSwitchCamera = { calls.switchCamera() },
            onHangUp = { calls.hangUp() },
            onMinimize = onMinimize,
            onRetry = { calls.retryMedia() },
        )
    } else {
        // This is the only layout with an accept button, so the permission-gated accept path
        // starts only from here.
        AudioCallContent(
            state = state,
            duration = duration,
            media = mediaState,
            micOn = micOn,
            speakerOn = speakerOn,
            onToggleMute = { calls.setMuted(micOn) },
            onToggleSpeaker = { calls.setSpeaker(!speakerOn) },
            onAccept = { acceptWithPermission(calls, permissionLauncher, state, context, acceptPending) },
            onReject = { calls.reject() },
            onHangUp = { calls.hangUp() },
            onMinimize = onMinimize,
            onRetry = { calls.retryMedia() },
        )
    }
}

/**
 * 接听前/进入通话前校验所需权限。
 * 音频通话要 RECORD_AUDIO；视频通话再要 CAMERA。返回缺失项（已授权则为空）。
 */
private fun missingPermissions(state: CallUiState, context: Context): Array<String> {
    // The microphone permission is always required, and the camera is added only for video calls.
    // Both are runtime permissions, so the system can show a prompt for them.
    val required = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (state.isVideo) add(Manifest.permission.CAMERA)
    }
    // Only permissions that are not yet granted are returned. Example: a video call with the
    // microphone granted and the camera not granted yields just CAMERA. The empty array that means
    // nothing is missing is what both callers test.
    return required.filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }.toTypedArray()
}

/** 接听按钮：先校验权限，已授权直接 accept，缺失则申请并标记 accept 待续。 */
private fun acceptWithPermission(
    center: CallCenter,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    state: CallUiState,
    context: Context,
    acceptPending: MutableState<Boolean>,
) {
    // This is checked again on every tap, so a permission granted in system settings after an
    // earlier denial leads straight to accept().
    val missing = missingPermissions(state, context)
    if (missing.isEmpty()) {
        center.accept()
    } else {
        // The flag must be set before launch. The launcher callback reads it to decide whether a
        // grant should complete the accept.
        acceptPending.value = true
        launcher.launch(missing)
    }
}

/** 音频通话内容：居中头像 + 计时 + 圆形麦克风/扬声器 + 绿色接听/红色挂断。 */
@Composable
private fun AudioCallContent(
    state: CallUiState,
    duration: Int,
    media: CallMediaState,
    micOn: Boolean,
    speakerOn: Boolean,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onHangUp: () -> Unit,
    onMinimize: () -> Unit,
    onRetry: () -> Unit,
) {
    // The two colors form the top-to-bottom background gradient of the audio screen.
    val deep = Color(0xFF2A1B0C)
    val mid = Color(0xFF120C06)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(deep, mid))),
        contentAlignment = Alignment.TopStart,
    ) {
        // Status bar and navigation bar padding keep the avatar and the buttons clear of the
        // system bars on edge-to-edge screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 26.dp, vertical = 34.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon reflects the call type, not the phase, so a ringing video call shows
                // the camera icon here.
                Icon(
                    imageVector = callIcon(state),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = orange,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = state.kindLabel,
                    color = cardWhite.copy(alpha = 0.72f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(44.dp))

            // The avatar and the name come from the call state, and the name is cut to one line
            // with an ellipsis.
            Avatar(
                url = state.peerAvatar,
                name = state.displayName,
                size = 104.dp,
                shape = CircleShape,
            )
            Spacer(Modifier.height(22.dp))
            Text(
                text = state.displayName,
                color = cardWhite,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(10.dp))
            // The line under the name changes by phase. Only ACTIVE shows the timer and the media
            // status, and only ACTIVE can show the failure actions.
            when (state.phase) {
                CallPhase.ACTIVE -> {
                    // The duration is formatted by VideoUtil.formatDuration. The parameter's unit
                    // is whatever that helper expects.
                    Text(
                        text = VideoUtil.formatDuration(duration),
                        color = cardWhite.copy(alpha = 0.9f),
                        fontSize = 17.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = mediaLabel(media),
                        color = mediaColor(media).copy(alpha = 0.85f),
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // This row stays empty while media is idle, connecting or connected, unless a
                    // retry is in progress.
                    MediaFailureActions(media, onRetry, onHangUp)
                }
                CallPhase.INCOMING_RINGING -> {
                    Text(
                        text = state.invitationLabel,
                        color = cardWhite.copy(alpha = 0.75f),
                        fontSize = 14.sp,
                    )
                }
                CallPhase.OUTGOING_RINGING -> {
                    Text(
                        text = "正在呼叫…",
                        color = cardWhite.copy(alpha = 0.75f),
                        fontSize = 14.sp,
                    )
                }
                CallPhase.ENDED -> {
                    val endedLabel = state.endedLabel
                    Text(
                        text = if (endedLabel.isNullOrBlank()) "通话结束" else endedLabel,
                        color = cardWhite.copy(alpha = 0.9f),
                        fontSize = 16.sp,
                    )
                }
            }

            // The weighted spacer takes all the leftover height, which pins the toggles and action
            // buttons to the bottom of the column.
            Spacer(Modifier.weight(1f))

            // The mute and speaker toggles only make sense once media can flow, so the ringing and
            // ended phases skip them.
            if (state.phase == CallPhase.ACTIVE) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(30.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Here active means muted: the highlight turns on when the mic is off, and the
                    // label switches to the muted wording.
                    CallToggle(
                        vector = if (micOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                        label = if (micOn) "静音" else "已静音",
                        active = !micOn,
                        onClick = onToggleMute,
                    )
                    // For the speaker, active means the loudspeaker is on. Off shows the earpiece
                    // label.
                    CallToggle(
                        vector = if (speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                        label = if (speakerOn) "扬声器" else "听筒",
                        active = speakerOn,
                        onClick = onToggleSpeaker,
                    )
                }
                Spacer(Modifier.height(30.dp))
            }

            when (state.phase) {
                CallPhase.ACTIVE -> {
                    CallAction(Icons.Filled.CallEnd, "挂断", danger, onHangUp)
                }
                CallPhase.INCOMING_RINGING -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(64.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Decline uses onReject and is placed left of the green accept button.
                        CallAction(Icons.Filled.CallEnd, "拒接", danger, onReject)
                        CallAction(Icons.Filled.Call, "接听", green, onAccept)
                    }
                }
                CallPhase.OUTGOING_RINGING -> {
                    // Cancelling an outgoing call uses the same hangUp() as ending an active one.
                    CallAction(Icons.Filled.CallEnd, "取消", danger, onHangUp)
                }
                CallPhase.ENDED -> {
                    // With no buttons in the ENDED phase, a fixed 64 dp spacer takes their place
                    // at the bottom.
                    Spacer(Modifier.height(64.dp))
                }
            }

            Spacer(Modifier.height(18.dp))
        }

        // 仅通话中显示最小化按钮。
        if (state.phase == CallPhase.ACTIVE) {
            // The minimize button is laid out in the outer Box, outside the padded column, so it
            // sits at the top-right corner above the content.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 12.dp, end = 20.dp),
            ) {
                MinimizeButton(onMinimize)
            }
        }
    }
}

/** 视频通话内容：remote 全屏视频 + 自视 PiP + 底部麦克风/扬声器/摄像头/切换/挂断。 */
@Composable
private fun VideoCallContent(
    state: CallUiState,
    duration: Int,
    media: CallMediaState,
    room: Room?,
    remoteTrack: VideoTrack?,
    localTrack: VideoTrack?,
    micOn: Boolean,
    cameraOn: Boolean,
    speakerOn: Boolean,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onHangUp: () -> Unit,
    onMinimize: () -> Unit,
    onRetry: () -> Unit,
) {
    // The children are stacked in order, with later ones on top: the remote video or its
    // placeholder, a dimming scrim, the caller info, the minimize button, the self-view window,
    // and the control bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0F14)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The remote video is drawn only when both the room and the track exist. Otherwise the
        // placeholder below takes the whole screen.
        if (room != null && remoteTrack != null) {
            LiveVideoView(
                room = room,
                track = remoteTrack,
                mirror = false,
                fitFill = true,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0xFF2A1B0C), Color(0xFF0D0F14)))),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Avatar(
                        url = state.peerAvatar,
                        name = state.displayName,
                        size = 96.dp,
                        shape = CircleShape,
                    )
                    Spacer(Modifier.height(16.dp))
                    // With media connected but no remote track yet, the text says the app is
                    // waiting for the peer's video. Any other status shows its normal media label.
                    Text(
                        text = if (media.status == CallMediaStatus.CONNECTED) "等待对方画面…" else mediaLabel(media),
                        color = cardWhite.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // A full-screen gradient, dark at the top, clear in the middle and darker at the bottom
        // (0xA6 against 0xD9 alpha), keeps the white text and controls readable over any video.
        // The Long literals are turned into Int to match the ARGB Color(Int) constructor.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xA6000000.toInt()),
                            Color.Transparent,
                            Color(0xD9000000.toInt()),
                        )
                    )
                ),
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 20.dp, top = 16.dp, end = 20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Videocam,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = orange,
                )
                Spacer(Modifier.width(6.dp))
                Text(text = state.kindLabel, color = cardWhite.copy(alpha = 0.7f), fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = state.displayName,
                color = cardWhite,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            // The status and the timer share one line, colored by the media status. Example:
            // connected after 65 s shows the connected label, a dot and the duration that
            // formatDuration produces.
            Text(
                text = "${mediaLabel(media)} · ${VideoUtil.formatDuration(duration)}",
                color = mediaColor(media).copy(alpha = 0.9f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            MediaFailureActions(media, onRetry, onHangUp)
        }

        // 右上角最小化按钮。
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 12.dp, end = 16.dp),
        ) {
            MinimizeButton(onMinimize)
        }

        // The self-view window is fixed at 96×136 dp. Its 88 dp top offset places it below the 36
        // dp minimize button, which sits 12 dp down in the same corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 88.dp, end = 16.dp)
                .size(width = 96.dp, height = 136.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF1A1D24))
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Without a room or a local track, for example while the camera is off, the window
            // shows an avatar built from state.displayName instead.
            if (room != null && localTrack != null) {
                LiveVideoView(
                    room = room,
                    track = localTrack,
                    mirror = true,
                    fitFill = true,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Avatar(
                    url = "",
                    name = state.displayName,
                    size = 42.dp,
                    shape = CircleShape,
                )
            }
        }

        // The control bar floats over the video at the bottom center, above the navigation bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The four toggles use 48 dp instead of the 52 dp default so that all four fit in
                // one row with 22 dp gaps.
                CallToggle(
                    vector = if (micOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                    label = if (micOn) "静音" else "已静音",
                    active = !micOn,
                    onClick = onToggleMute,
                    buttonSize = 48.dp,
                )
                CallToggle(
                    vector = if (speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                    label = if (speakerOn) "扬声器" else "听筒",
                    active = speakerOn,
                    onClick = onToggleSpeaker,
                    buttonSize = 48.dp,
                )
                CallToggle(
                    vector = if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    label = if (cameraOn) "摄像头开" else "摄像头关",
                    active = cameraOn,
                    onClick = onToggleCamera,
                    buttonSize = 48.dp,
                )
                // Camera switch is a one-shot action with no on/off state, so it is never shown as
                // active.
                CallToggle(
                    vector = Icons.Filled.Cameraswitch,
                    label = "切换",
                    active = false,
                    onClick = onSwitchCamera,
                    buttonSize = 48.dp,
                )
            }
            Spacer(Modifier.height(22.dp))
            CallAction(Icons.Filled.CallEnd, "挂断", danger, onHangUp)
        }
    }
}

/**
 * 媒体连接失败/不可用时给出"重连 / 挂断"出路。
 *
 * 点击重连后用局部 reconnecting 状态标记，媒体处于 CONNECTING 时显示加载指示并禁用按钮。
 * UNCONFIGURED 只给挂断。
 */
@Composable
private fun MediaFailureActions(media: CallMediaState, onRetry: () -> Unit, onHangUp: () -> Unit) {
    // This refers to the same CallMediaStatus enum imported at the top, written out with its full
    // package name.
    val statusFailed = media.status == cn.prilavik.chat.data.call.CallMediaStatus.FAILED
    val statusUnconfigured = media.status == cn.prilavik.chat.data.call.CallMediaStatus.UNCONFIGURED
    // 局部：true=已点过重连；仅在媒体态为 CONNECTING 时视为重连进行中。
    val reconnecting = remember { mutableStateOf(false) }
    // In-flight needs both conditions: the user tapped retry, and the media state is now
    // CONNECTING. A CONNECTING state that the user did not start shows nothing here.
    val inFlight = reconnecting.value && media.status == cn.prilavik.chat.data.call.CallMediaStatus.CONNECTING
    // Nothing is drawn unless media failed, is unconfigured, or a retry is in progress. Example:
    // after a tap on retry, the status goes FAILED → CONNECTING (spinner shown) → CONNECTED (row
    // disappears).
    if (!statusFailed && !statusUnconfigured && !inFlight) return
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // An unconfigured media service offers only hang-up, since retrying cannot help.
        if (statusUnconfigured) {
            Text(
                text = "语音服务暂不可用，请稍后再试",
                color = cardWhite.copy(alpha = 0.8f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            MediaPill("挂断", danger, loading = false, onClick = onHangUp)
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // While the retry is in flight, this pill shows a spinner and is not clickable. If
                // the status returns to FAILED, inFlight becomes false and the retry label comes
                // back.
                MediaPill(
                    label = "重连",
                    color = orange,
                    loading = inFlight,
                ) {
                    // This check repeats the pill's disabled state inside the click handler, so
                    // the same retry cannot call onRetry() a second time.
                    if (!inFlight) {
                        reconnecting.value = true
                        onRetry()
                    }
                }
                MediaPill("挂断", danger, loading = false, onClick = onHangUp)
            }
        }
    }
}

/** 小操作胶囊（重连/挂断）；loading 时显示转圈并禁用。 */
@Composable
private fun MediaPill(label: String, color: Color, loading: Boolean, onClick: () -> Unit) {
    // The modifier order matters. Clipping comes before the background and the click, so both
    // follow the rounded shape. Padding comes after clickable, so the whole pill, padding
    // included, responds to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(color)
            .clickable(enabled = !loading, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // The spinner takes the label's place, so the pill keeps roughly the same look while
            // it is disabled.
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = cardWhite, strokeWidth = 2.dp)
        } else {
            Text(text = label, color = cardWhite, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 最小化按钮。 */
@Composable
private fun MinimizeButton(onClick: () -> Unit) {
    // Because of the clip, both the translucent fill and the touch ripple follow the 36 dp circle.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color(0x33FFFFFF))
            .border(1.dp, Color(0x33FFFFFF), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // This icon has a content description because the button has no visible label.
        Icon(
            imageVector = Icons.Filled.PictureInPictureAlt,
            contentDescription = "最小化",
            modifier = Modifier.size(19.dp),
            tint = cardWhite,
        )
    }
}

/**
 * Chosen only by call type: the video icon for video calls and the phone icon otherwise, whatever
 * the phase.
 */
private fun callIcon(state: CallUiState): ImageVector = if (state.isVideo) Icons.Filled.Videocam else Icons.Filled.Call

/** 媒体状态的中文标签。 */
private fun mediaLabel(media: CallMediaState): String {
    // The when has no else branch, so adding a new CallMediaStatus value will not compile until it
    // gets a label here.
    return when (media.status) {
        CallMediaStatus.IDLE -> "正在接通…"
        CallMediaStatus.CONNECTING -> "正在连接…"
        CallMediaStatus.CONNECTED -> "已接通"
        CallMediaStatus.UNCONFIGURED -> "媒体服务未配置"
        // For a failure, the message from the media state is shown if it has non-blank text.
        // Otherwise a generic failure label is used.
        CallMediaStatus.FAILED -> media.message?.takeIf { it.isNotBlank() } ?: "媒体连接失败"
    }
}

@Composable
private fun mediaColor(media: CallMediaState): Color {
    // IDLE and CONNECTING fall through to else and use the neutral white. Only success and the two
    // error states get colors of their own.
    return when (media.status) {
        CallMediaStatus.CONNECTED -> green
        CallMediaStatus.UNCONFIGURED, CallMediaStatus.FAILED -> danger
        else -> cardWhite
    }
}

@Composable
private fun CallAction(vector: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // Used for the large 68 dp hang-up, decline, accept and cancel buttons, with the label
    // repeated as text below the circle.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(68.dp)
                .clip(CircleShape)
                .background(color)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The label also serves as the content description, so screen readers announce the
            // same word that is shown.
            Icon(vector, contentDescription = label, modifier = Modifier.size(30.dp), tint = cardWhite)
        }
        Spacer(Modifier.height(8.dp))
        Text(text = label, color = cardWhite.copy(alpha = 0.68f), fontSize = 11.sp)
    }
}

@Composable
private fun CallToggle(vector: ImageVector, label: String, active: Boolean, onClick: () -> Unit, buttonSize: Dp = 52.dp) {
    // The click covers the whole column, so tapping the label also works, not just the circle.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(buttonSize)
                .clip(CircleShape)
                .background(if (active) orange.copy(alpha = 0.90f) else Color(0x24FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(vector, contentDescription = label, modifier = Modifier.size(23.dp), tint = cardWhite)
        }
        Spacer(Modifier.height(6.dp))
        Text(text = label, color = cardWhite.copy(alpha = 0.65f), fontSize = 10.sp)
    }
}
