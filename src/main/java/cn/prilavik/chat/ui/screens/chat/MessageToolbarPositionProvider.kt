/*
 * Places a popup toolbar centred horizontally on a message's bounds, either above or below it,
 * then clamps it inside the window margins.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

internal class MessageToolbarPositionProvider(
    private val messageBounds: IntRect,
    private val above: Boolean,
    private val gapPx: Int,
    private val marginPx: Int,
) : PopupPositionProvider {

    /**
     * anchorBounds and layoutDirection are ignored. Position comes only from messageBounds and the
     * popup size.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // coerceAtLeast keeps maxX at or above marginPx, so coerceIn never gets an empty range.
        // For example, window 300, popup 290 and margin 16 give maxX 16.
        val maxX = (windowSize.width - popupContentSize.width - marginPx).coerceAtLeast(marginPx)
        // A message centred at x 200 with popup width 120 gives anchoredX 140.
        val anchoredX = (messageBounds.center.x - popupContentSize.width / 2f).roundToInt()
        val x = anchoredX.coerceIn(marginPx, maxX)

        val preferredY = if (above) {
            messageBounds.top - popupContentSize.height - gapPx
        } else {
            messageBounds.bottom + gapPx
        }
        val maxY = (windowSize.height - popupContentSize.height - marginPx).coerceAtLeast(marginPx)

        // If the preferred side lacks room, clamping moves the popup back into the window, where
        // it may overlap the message.
        val y = preferredY.coerceIn(marginPx, maxY)

        return IntOffset(x, y)
    }
}
