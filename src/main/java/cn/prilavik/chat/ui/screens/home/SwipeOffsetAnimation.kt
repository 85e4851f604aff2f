/*
 * Animates the swipe offset from its current value to open or closed over 160 ms, writing every
 * frame back into offsetX.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

/**
 * 侧滑展开/收起的位移动画。
 *
 * 输入当前偏移、最大位移值与目标状态，把动画过程中的位移写回 offsetX。
 */
internal suspend fun animateSwipeOffset(
    open: Boolean,
    maxSwipe: Float,
    offsetX: MutableFloatState,
) {
    val start = offsetX.floatValue
    // Opening slides left: maxSwipe 120 gives target -120.
    val end = if (open) -maxSwipe else 0f
    animate(
        initialValue = start,
        targetValue = end,
        animationSpec = tween(durationMillis = 160),
    ) { value, _ ->
        offsetX.floatValue = value
    }
}
