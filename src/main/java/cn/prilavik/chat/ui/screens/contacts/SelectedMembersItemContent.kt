/*
 * Draws one entry of a lazy list of chosen friends as a small column: a rounded avatar above a
 * single-line name. Tapping anywhere on the entry calls onRemove with that friend. The item list
 * and callback come in through the constructor. The lazy list calls invoke once for each index.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.premiumAvatarBorder
import cn.prilavik.chat.ui.theme.textSecondary

class SelectedMembersItemContent(
    private val items: List<Any?>,
    private val onRemove: (Friend) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // Each item is cast to Friend, so any other element throws a ClassCastException.
        val friend = items[i] as Friend
        // The click lambda is remembered by callback and friend, so recomposing with the same pair
        // reuses it.
        val onTap = remember(onRemove, friend) { { onRemove(friend) } }
        Column(
            Modifier
                .clickable(onClick = onTap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 12 dp corner radius matches the RoundedCornerShape passed to
            // premiumAvatarBorder.
            Avatar(
                url = friend.user.avatar,
                name = friend.displayName,
                size = 42.dp,
                modifier = Modifier.premiumAvatarBorder(level = friend.user.activeVipLevel, prettyId = friend.user.prettyId, shape = RoundedCornerShape(12.dp)),
                cornerRadius = 12.dp
            )
            Spacer(Modifier.height(3.dp))
            // The name is held to one line in a 48 dp width, 6 dp wider than the 42 dp avatar.
            // Longer names end in an ellipsis.
            Text(
                friend.displayName,
                fontSize = 9.sp,
                color = textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(48.dp)
            )
        }
    }
}
