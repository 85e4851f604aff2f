/*
 * Renders text whose links are marked by TextLinkifier and sends taps on them to callbacks. The
 * annotated string is rebuilt only when the text or link color changes. Each layout pass stores
 * its result in state, and a tap position is mapped through that layout to a character offset,
 * which TextLinkifier turns into a URL, phone or number target.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun LinkifiedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    linkColor: Color = color,
    fontSize: TextUnit = 14.sp,
    lineHeight: TextUnit = 21.sp,
    maxLines: Int = Int.MAX_VALUE,
    onOpenUrl: (String) -> Unit = {},
    onNumber: (String) -> Unit = {},
    // Other spellings used by callers: color as textColor, onNumber as onCopyPhone.
    textColor: Color = Color.Unspecified,
    onCopyPhone: ((String) -> Unit)? = null
) {
    // textColor is used only when it is set; otherwise the color parameter applies.
    val color = if (textColor != Color.Unspecified) textColor else color
    // A non-null onCopyPhone replaces onNumber entirely.
    val onNumber = onCopyPhone ?: onNumber
    val annotated = remember(text, linkColor) { TextLinkifier.annotate(text, linkColor) }
    // Stays null until BasicText reports its first layout through onTextLayout.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    BasicText(
        text = annotated,
        modifier = modifier.pointerInput(annotated) {
            // The gesture detector restarts whenever annotated changes, so taps are resolved
            // against the current annotations.
            detectTapGestures { position ->
                // Taps before the first layout pass are ignored
                val result = layout ?: return@detectTapGestures
                // Phone numbers and plain numbers share the same callback
                when (val target = TextLinkifier.targetAt(annotated, result.getOffsetForPosition(position))) {
                    is TextLinkifier.Target.Url -> onOpenUrl(target.value)
                    is TextLinkifier.Target.Phone -> onNumber(target.value)
                    is TextLinkifier.Target.Number -> onNumber(target.value)
                    // Taps outside any target do nothing.
                    null -> Unit
                }
            }
        },
        style = TextStyle(color = color, fontSize = fontSize, lineHeight = lineHeight),
        onTextLayout = { layout = it },
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines
    )
}
