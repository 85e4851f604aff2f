/*
 * Runs the pointer loop for one gesture on a zoomable image. It writes the caller's scale and
 * offset states directly on each matching event. Both the pinch and the one-finger branches pass
 * offsets through clampOffset with the current scale and view size.
 */
package cn.prilavik.chat.ui.screens.media

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Handles one gesture on a zoomable image: two or more pressed pointers pinch-zoom (1x to 4x) and pan,
 * a single pointer pans while zoomed in. Offsets are bounded by [clampOffset]. Returns once no pointer
 * is pressed any more.
 */
internal suspend fun AwaitPointerEventScope.pinchGestures(viewWidth: Float, viewHeight: Float, scale: MutableFloatState, offset: MutableState<Offset>) {
                // With requireUnconsumed set to false, a gesture still starts when another handler
                // has already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                while (true) {
                    val event = awaitPointerEvent()
                    val pressed = event.changes.filter { it.pressed }
                    if (pressed.size >= 2) {
                        val zoom = event.calculateZoom()
                        val before = scale.floatValue
                        // Zoom multiplies the current scale. For example, 3.5 × 1.5 = 5.25 clamps
                        // to 4, and 1.2 × 0.5 = 0.6 clamps to 1.
                        val next = (before * zoom).coerceIn(1f, 4f)
                        scale.floatValue = next
                        // Scales up to 1.001 count as unzoomed and reset the offset to zero.
                        offset.value = if (next <= 1.001f) Offset.Zero else clampOffset(offset.value + event.calculatePan(), next, viewWidth, viewHeight)
                        // Only pointers that moved are consumed.
                        event.changes.forEach { if (it.positionChanged()) it.consume() }
                    } else if (pressed.size == 1 && scale.floatValue > 1.001f) {
                        val change = pressed.first()
                        val pan = change.positionChange()
                        // A stationary finger is left unconsumed.
                        if (pan != Offset.Zero) {
                            offset.value = clampOffset(offset.value + pan, scale.floatValue, viewWidth, viewHeight)
                            change.consume()
                        }
                    }
                    // The loop continues while any finger is down, so one finger left after a
                    // pinch keeps panning in the same gesture.
                    if (event.changes.none { it.pressed }) break
                }
}
