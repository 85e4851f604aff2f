/*
 * A pull-to-refresh container that takes over extra downward drag once the nested scrolling
 * content is at its top, and grows a header above the content to match the pulled distance. On
 * release it either calls the refresh callback or simply springs the header back. The
 * nested-scroll connection's post-scroll handler builds up a damped offset, its pre-scroll handler
 * takes that offset back on upward drags, and its pre-fling handler animates the offset to zero
 * and decides whether to refresh. The offset and armed states are shared by the connection, both
 * effects and the header layout, which recomposes as the offset changes.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * 自绘下拉刷新容器。
 * NestedScrollConnection：内容滚到顶再下拉 → 刷新头随手势出现；松手:
 * - 超过阈值 → 触发 [onRefresh]（刷新头 loading，等 refreshing 退出），头回弹；
 * - 未超阈值 → 头回弹消失。
 */
@Composable
fun PullRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current
    // maxPull caps the header offset, and trigger is the offset at which release counts as a
    // refresh; both are pixel values taken from the current density.
    val maxPull = with(density) { 90.dp.toPx() }
    val trigger = with(density) { 55.dp.toPx() }
    val offset = remember { mutableFloatStateOf(0f) } // 当前下拉位移（px）
    val armed = remember { mutableStateOf(false) }    // 本次手势是否已越过阈值
    // Wrapping refreshing and onRefresh in updated state lets the connection, created once, read
    // their latest values instead of those captured at first composition.
    val refreshingState = rememberUpdatedState(refreshing)
    val onRefreshState = rememberUpdatedState(onRefresh)
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    val connection = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // 内容已滚到顶，继续下拉（available.y>0）→ 累积位移（带一点阻尼）。
                if (source == NestedScrollSource.Drag && available.y > 0f && !refreshingState.value) {
                    // Damping means 100px of leftover drag adds only 45px of offset, and the total
                    // never exceeds maxPull.
                    val next = (offset.floatValue + available.y * 0.45f).coerceAtMost(maxPull)
                    offset.floatValue = next
                    if (next >= trigger) armed.value = true
                    // All of the available y is consumed even at the cap, so the content never
                    // scrolls while the header is being pulled.
                    return Offset(0f, available.y) // 消耗下拉，列表本身不动
                }
                return Offset.Zero
            }

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // 头在展开时先收回（上滑让刷新头先收起）。
                if (source == NestedScrollSource.Drag && available.y < 0f && offset.floatValue > 0f) {
                    // The consumed value is zero or negative: with offset 30 and available.y -50,
                    // the offset becomes 0, 30 is consumed, and the remaining -20 reaches the
                    // content.
                    val consumed = (offset.floatValue + available.y).coerceAtLeast(0f) - offset.floatValue
                    offset.floatValue = (offset.floatValue + available.y).coerceAtLeast(0f)
                    // Falling back below the trigger disarms the gesture, so crossing the trigger
                    // again fires the haptic again.
                    if (offset.floatValue < trigger) armed.value = false
                    return Offset(0f, consumed)
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // 松手：达阈值且未在刷新 → 触发刷新；头一律回弹到 0。
                val should = offset.floatValue >= trigger && !refreshingState.value
                if (offset.floatValue > 0f) {
                    val from = offset.floatValue
                    // onPreFling suspends until the collapse finishes, so onRefresh runs only
                    // after the header has sprung back.
                    animate(from, 0f, animationSpec = tween(180)) { v, _ -> offset.floatValue = v }
                }
                armed.value = false
                if (should) onRefreshState.value()
                // Returning zero leaves the whole fling velocity to the content.
                return Velocity.Zero
            }
        }
    }

    // 刷新结束（refreshing 变 false）时也把头回弹掉，避免头卡在展开态。
    LaunchedEffect(refreshing) {
        if (!refreshing && offset.floatValue > 0f) {
            // The animation is launched in the composition scope, so a later restart of this
            // effect does not cancel it.
            scope.launch {
                val from = offset.floatValue
                animate(from, 0f, animationSpec = tween(180)) { v, _ -> offset.floatValue = v }
            }
        }
    }
    // 刚越过阈值轻震一下。
    LaunchedEffect(armed.value) {
        // Because the effect is keyed on armed, the haptic fires only when armed changes to true,
        // not on every frame past the threshold.
        if (armed.value) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }

    // While refreshing, the header has a fixed 44dp height whatever the offset is.
    val pullH = if (refreshing) 44.dp else with(density) { offset.floatValue.toDp() }
    val ready = offset.floatValue >= trigger
    // At half the trigger distance, progress is 0.5 and the arrow is rotated 90°; it reaches 180°
    // at the trigger.
    val progress = (offset.floatValue / trigger).coerceIn(0f, 1f)

    Column(modifier.nestedScroll(connection)) {
        // 刷新头（推挤内容向下让出空间；回弹由 animate 驱动高度收缩）。
        if (offset.floatValue > 0f || refreshing) {
            Box(
                Modifier.fillMaxWidth().height(pullH),
                contentAlignment = Alignment.Center,
            ) {
                if (refreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = orange,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.KeyboardArrowDown,
                            null,
                            modifier = Modifier.size(16.dp).rotate(progress * 180f),
                            tint = if (ready) orange else textSecondary,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            if (ready) "松开刷新" else "下拉刷新",
                            color = if (ready) orange else textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
        // weight(1f) gives the content all the height left below the header, so a growing header
        // pushes the content down.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
