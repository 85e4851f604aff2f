/*
 * Draws a chat-bubble outline icon at a fixed 19 dp, tinted with the theme orange; the null
 * content description leaves it out of accessibility announcements.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.ui.theme.orange

// Chat 气泡图标
@Composable
internal fun DirectInfoChatIcon() {
    // Only this icon and the Person icon use 19 dp; the other DirectInfo icons use 18 dp, so
    // change them together to keep rows aligned.
    Icon(
        Icons.Filled.ChatBubbleOutline,
        null,
        Modifier.size(19.dp),
        tint = orange
    )
}
