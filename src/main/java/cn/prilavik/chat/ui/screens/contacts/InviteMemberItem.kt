/*
 * Adds one row per friend to a lazy list for picking whom to invite. The chosen user ids live in a
 * set held in a MutableState that the caller owns, so the caller reads the picks from it and every
 * toggle here recomposes the rows. Tapping the whole row and tapping the checkbox run the same
 * toggle.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

// 邀请成员列表:每个好友一行,点整行或勾选框切换选中
internal fun LazyListScope.inviteMemberItems(
    friends: List<Friend>,
    selectedState: MutableState<Set<Long>>
) {
    // Assigning through this delegate replaces the whole set, because + and - return a new set, so
    // the state value changes and recomposition follows.
    var selected by selectedState
    items(friends) { friend ->
        val checked = selected.contains(friend.user.id)
        Row(
            Modifier
                .fillMaxWidth()
                .background(cardWhite)
                .clickable {
                    // The toggle relies on the checked value read when this row was composed. With
                    // id 5 selected, a tap removes 5, and the next tap after recomposition adds it
                    // back.
                    selected = if (checked) selected - friend.user.id else selected + friend.user.id
                }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox ignores the Boolean it is handed and repeats the row's toggle, so both
            // controls always agree.
            Checkbox(
                checked = checked,
                onCheckedChange = {
                    selected = if (checked) selected - friend.user.id else selected + friend.user.id
                },
                colors = CheckboxDefaults.colors(checkedColor = orange, uncheckedColor = textSecondary)
            )
            Avatar(friend.user.avatar, friend.displayName, 42.dp, cornerDp = 12.dp)
            Spacer(Modifier.width(11.dp))
            // The weight gives this column the width left over, so a long display name is cut to
            // one line with an ellipsis instead of widening the row.
            Column(Modifier.weight(1f)) {
                Text(
                    friend.displayName,
                    color = textMain,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                // The second line shows the friend's orangeId after a fixed label.
                Text("橘子号 ${friend.user.orangeId}", color = textSecondary, fontSize = 11.sp)
            }
        }
        // The divider starts 74dp in, so it begins past the row's leading controls instead of
        // spanning the full width.
        HorizontalDivider(Modifier.padding(start = 74.dp), thickness = 0.5.dp, color = divider)
    }
}
