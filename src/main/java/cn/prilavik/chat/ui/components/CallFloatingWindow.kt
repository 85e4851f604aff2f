/*
 * Draws a draggable call pill while a call is active, showing the peer's avatar, name, call kind
 * and elapsed time, with a hang-up button. Bounds and the start position are worked out in pixels
 * from the screen size. A tap on the pill calls onRestore, the red button calls onHangUp, and a
 * drag moves the pill within the bounds.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import cn.prilavik.chat.data.model.CallPhase
import cn.prilavik.chat.data.model.CallUiState
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Green
import cn.prilavik.chat.util.VideoUtil
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private val CallFloatBg = Color(0xF2111114)
private val CALL_FLOAT_WIDTH = 168.dp
private val CALL_FLOAT_HEIGHT = 64.dp

@Composable
fun CallFloatingWindow(
    state: CallUiState,
    duration: Int,
    onRestore: () -> Unit,
    onHangUp: () -> Unit,
) {
    // For any other phase nothing is composed, so no position state is kept; a later return to
    // ACTIVE starts again at the bottom-right corner.
    if (state.phase != CallPhase.ACTIVE) return

    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Density turns each dp size into pixels so it can be compared with drag deltas and IntOffset,
    // which are in pixels.
    val floatWidthPx = with(density) { CALL_FLOAT_WIDTH.toPx() }
    val floatHeightPx = with(density) { CALL_FLOAT_HEIGHT.toPx() }
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    val marginPx = with(density) { 12.dp.toPx() }
    val bottomInsetPx = with(density) { 66.dp.toPx() }
    val topLimitPx = with(density) { 64.dp.toPx() }
    // Drag bounds; the window starts at the bottom-right corner.
    val maxX = (screenWidthPx - floatWidthPx - marginPx).coerceAtLeast(marginPx)
    // Each coerceAtLeast keeps the upper bound no lower than the lower bound used in coerceIn
    // below, which throws when min exceeds max. Example at density 2 on a 360x640 dp screen: maxX
    // = 720 − 336 − 24 = 360 px and maxY = 1280 − 128 − 132 = 1020 px.
    val maxY = (screenHeightPx - floatHeightPx - bottomInsetPx).coerceAtLeast(topLimitPx)
    // Remembered without keys, so the start corner is computed on the first composition only;
    // later size changes do not move the pill.
    val position = remember {
        mutableStateOf(IntOffset(maxX.roundToInt(), maxY.roundToInt()))
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .offset { position.value }
                .width(CALL_FLOAT_WIDTH)
                .height(CALL_FLOAT_HEIGHT)
                .shadow(10.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(CallFloatBg)
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(18.dp))
                .pointerInput(Unit) {
                    // pointerInput is keyed on Unit, so this handler keeps the maxX, maxY and
                    // margin values captured when it started. Each delta is rounded and added to
                    // the current position, then clamped on both axes. Consuming the change stops
                    // the drag from also counting as a click for the clickable below.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        position.value = IntOffset(
                            (position.value.x + dragAmount.x.roundToInt())
                                .coerceIn(marginPx.roundToInt(), maxX.roundToInt()),
                            (position.value.y + dragAmount.y.roundToInt())
                                .coerceIn(topLimitPx.roundToInt(), maxY.roundToInt()),
                        )
                    }
                }
                .clickable(onClick = onRestore)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                state.peerAvatar,
                state.displayName,
                36.dp,
                shape = CircleShape,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text the width left after the avatar and button, so long names
            // ellipsize instead of pushing the button off the pill.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = state.displayName,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = "${state.kindLabel} · ${VideoUtil.formatDuration(duration)}",
                    color = Green,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            // This button has its own clickable, so a tap on it hangs up and does not also restore
            // the call.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Danger)
                    .clickable(onClick = onHangUp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.CallEnd,
                    contentDescription = "挂断",
                    tint = Color.White,
                    modifier = Modifier.size(17.dp),
                )
            }
        }
    }
}
