/*
 * Shows a small draggable card over the whole screen while a meeting session is minimized and the
 * meeting room reports CONNECTED. MeetingFloatingWindow reads both flows and decides visibility,
 * then hands FloatingCard two callbacks: a tap restores the call or meeting page through the
 * navigator, and the close button shuts the room down. FloatingCard keeps only local UI state
 * (card position, a closing flag and a once-per-second clock) and derives its drag bounds from the
 * screen size and density on each composition.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.live.MeetingSession
import cn.prilavik.chat.live.MeetingSessionInfo
import cn.prilavik.chat.live.MeetingState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.util.VideoUtil
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

private val FloatBg = Color(0xF2111114)
private val FloatTextDim = Color(0xFFB6B6C0)
private val FloatGreen = Color(0xFF34C759)

/**
 * The card size is used twice: as the layout size, and converted to pixels to compute the drag
 * bounds, so both stay in step.
 */
private val FLOAT_WIDTH = 140.dp
private val FLOAT_HEIGHT = 84.dp

/**
 * App 级会议悬浮窗。
 *
 * 仅在 [MeetingSession] 进入 minimized 状态且房间仍处于 CONNECTED 时渲染。
 *
 * 薄悬浮模式：
 * - 仅展示 通话类型（群会议 / 群通话）+ 标题 + 通话计时
 * - 可拖动，位置限制在屏幕边距之内
 * - 单击 → 还原到会议 / 通话页
 * - 「×」 → 结束会议
 *
 * 计时基于 [MeetingSessionInfo.startedAt] 本地维护。
 */
@Composable
fun MeetingFloatingWindow(
    container: AppContainer,
    nav: Navigator,
) {
    // Both flows are collected only while the lifecycle is at least STARTED, so the card hides or
    // shows on any change to the session or the room state.
    val sessionState = MeetingSession.state.collectAsStateWithLifecycle()
    val roomState = container.meetingRoom.state.collectAsStateWithLifecycle()
    val info = sessionState.value

    // 仅"主动隐藏页面 + 会议仍连接"时才显示悬浮窗
    val show = info != null && info.minimized && roomState.value == MeetingState.CONNECTED
    // Returning early drops FloatingCard from composition, so its remembered position and closing
    // flag start fresh the next time the window appears.
    if (!show) return

    // Here show is true, and that is only possible when info is non-null.
    FloatingCard(
        info = info!!,
        onRestore = {
            MeetingSession.hide()
            if (info.isCall) {
                // A call restores with only the group id, while a meeting also passes its kind.
                // The session is hidden before either route is pushed.
                nav.push(Route.GroupCall(info.groupId))
            } else {
                nav.push(Route.GroupMeeting(info.groupId, info.kind))
            }
        },
        onClose = {
            // 显式「结束会议」动作：清掉会话状态 + 关闭房间
            MeetingSession.hide()
            container.meetingRoom.shutdown()
        },
    )
}

@Composable
private fun FloatingCard(
    info: MeetingSessionInfo,
    onRestore: () -> Unit,
    onClose: () -> Unit,
) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val widthPx = with(density) { FLOAT_WIDTH.toPx() }
    val heightPx = with(density) { FLOAT_HEIGHT.toPx() }
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    val marginPx = with(density) { 12.dp.toPx() }
    // 底部预留空间
    val bottomInsetPx = with(density) { 66.dp.toPx() }
    val topLimitPx = with(density) { 64.dp.toPx() }

    // The lower bounds keep each range non-empty for coerceIn on small screens. At density 2 with
    // a 360×640 dp screen, maxX = 720 − 280 − 24 = 416 px and maxY = 1280 − 168 − 132 = 980 px,
    // against minimums of 24 and 128.
    val maxX = (screenWidthPx - widthPx - marginPx).coerceAtLeast(marginPx)
    val maxY = (screenHeightPx - heightPx - bottomInsetPx).coerceAtLeast(topLimitPx)

    // 初始放在右上角
    var position by remember {
        // The start position is at the right edge and the top limit, for example (416, 128) with
        // the numbers above.
        mutableStateOf(IntOffset(maxX.roundToInt(), topLimitPx.roundToInt()))
    }

    // 防重复点击：退出按钮一旦点击即 disable
    var closing by remember { mutableStateOf(false) }

    // 本地 1Hz tick，从 startedAt 算起
    val now = remember(info.startedAt) { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(info.startedAt) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(1000L)
        }
    }
    // Integer division truncates, so 65 400 ms elapsed shows as 65 s. The floor of 0 covers a
    // clock reading earlier than startedAt.
    val durationSec = ((now.longValue - info.startedAt) / 1000).coerceAtLeast(0).toInt()

    // The full-size box is the coordinate space for the offset, measured from its top-left corner.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .offset { position }
                .width(FLOAT_WIDTH)
                .height(FLOAT_HEIGHT)
                .shadow(10.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(FloatBg)
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(16.dp))
                .pointerInput(Unit) {
                    // Each change is consumed, so the gesture is not also taken as a tap on the
                    // clickable card.
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Each axis is clamped on its own. With x at 400 and a drag of +50, x
                        // becomes 450 and is clamped to 416, while y can still move.
                        position = IntOffset(
                            (position.x + drag.x.roundToInt())
                                .coerceIn(marginPx.roundToInt(), maxX.roundToInt()),
                            (position.y + drag.y.roundToInt())
                                .coerceIn(topLimitPx.roundToInt(), maxY.roundToInt()),
                        )
                    }
                }
                .clickable { onRestore() }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 顶部：通话类型徽标 + 关闭按钮
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(FloatGreen),
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = if (info.isCall) "群通话" else "群会议",
                    color = FloatTextDim,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The weighted spacer takes the leftover row width, which pushes the close button
                // to the right edge.
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Color(0x26FFFFFF))
                        .clickable(enabled = !closing) {
                            if (closing) return@clickable
                            closing = true
                            onClose()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "退出",
                        modifier = Modifier.size(11.dp),
                        tint = Color.White,
                    )
                }
            }

            Spacer(Modifier.height(3.dp))

            // 中部：会议标题
            Text(
                text = info.title,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            Spacer(Modifier.height(2.dp))

            // 底部：通话计时
            Text(
                text = VideoUtil.formatDuration(durationSec),
                color = FloatGreen,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
