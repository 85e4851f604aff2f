/*
 * Draws one row of the friend picker in the contact-card share dialog: a checkbox, an avatar, the
 * name and an optional signature, with a divider below. The row and its checkbox read and change
 * the same selected set of user ids, and both share the maxCount limit. toggleShareFriend adds or
 * removes an id and shows a toast when a new pick would exceed the limit.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextSecondary

/**
 * 转发联系人(名片)弹窗 - 好友列表项
 */
@Composable
internal fun LazyItemScope.ShareFriendCardItemContent(
    items: List<Friend>,
    index: Int,
    context: Context,
    selected: MutableState<Set<Long>>,
    maxCount: MutableState<Int>
) {
    val user = items[index]
    // remember keeps the same click lambda across recompositions while context and user stay the
    // same, so the Row is not handed a new handler each time.
    val clickHandler: () -> Unit = remember(context, user) {
        ShareFriendToggleOnClick(user, context, selected, maxCount)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = clickHandler)
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading selected.value here makes the row recompose whenever a new set is assigned.
        val checked = selected.value.contains(user.user.id)
        val checkHandler: (Boolean) -> Unit = remember(context, user) {
            ShareFriendToggleOnCheckedChange(user, context, selected, maxCount)
        }
        Checkbox(
            checked = checked,
            colors = CheckboxDefaults.colors(
                checkedColor = Orange,
                uncheckedColor = TextSecondary,
            ),
            onCheckedChange = checkHandler
        )
        Avatar(user.user.avatar, size = 38.dp, name = user.displayName, cornerRadius = 11.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width left after the checkbox and avatar, so a long
        // signature is cut off with an ellipsis.
        Column(Modifier.weight(1f)) {
            PremiumName(
                name = user.displayName,
                vipLevel = user.user.activeVipLevel,
                prettyId = user.user.prettyId,
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp
            )
            // With a blank signature, both the spacer and the text are skipped, so the name
            // appears alone.
            if (user.user.signature.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(user.user.signature, fontSize = 10.sp, color = TextSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // The divider sits outside the Row, so it is not part of the clickable area.
    HorizontalDivider(thickness = 0.5f.dp, color = Divider)
}

/**
 * 切换好友的选中状态, 超过可选上限时提示
 */
private fun toggleShareFriend(
    user: Friend,
    context: Context,
    selected: MutableState<Set<Long>>,
    maxCount: MutableState<Int>
) {
    val id = user.user.id
    val current = selected.value
    // Deselecting works even when the set is already at or above the limit. With maxCount 3 and
    // {1,2,3}, tapping 2 gives {1,3}.
    if (current.contains(id)) {
        // Assigning a new set, rather than changing the old one, is what lets the state notice the
        // change.
        selected.value = current - id
    } else if (current.size >= maxCount.value) {
        // With maxCount 3 and {1,2,3}, tapping 4 only shows this toast and leaves the set
        // unchanged. A maxCount of 0 or less blocks every new pick.
        Toast.makeText(context, "最多选择${maxCount.value}位好友", Toast.LENGTH_SHORT).show()
    } else {
        selected.value = current + id
    }
}
