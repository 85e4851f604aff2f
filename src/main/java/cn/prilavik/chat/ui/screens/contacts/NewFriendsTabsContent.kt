/*
 * Draws the two tabs of the new-friends screen, one for received requests and one for sent
 * requests. Both tabs are bound to one shared tab index: 0 selects received and 1 selects sent.
 * Each label reads its list size from state, so its count follows changes to the list. The label
 * of the selected tab is drawn in semibold.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textSecondary

private class NewFriendsTabsContent(
    private val incoming: MutableState<List<FriendRequest>>,
    private val outgoing: MutableState<List<FriendRequest>>,
    private val tab: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label shows a count only when the list is not empty: with 3 incoming requests it
        // reads 收到的 (3), and with none it reads just 收到的.
        Tab(
            selected = tab.intValue == 0,
            onClick = { tab.intValue = 0 },
            text = {
                Text(
                    "收到的" + if (incoming.value.isNotEmpty()) " (${incoming.value.size})" else "",
                    fontSize = 14.sp,
                    fontWeight = if (tab.intValue == 0) FontWeight.SemiBold else FontWeight.Normal,
                )
            },
            selectedContentColor = orange,
            unselectedContentColor = textSecondary,
        )
        // A click writes 1 into the same tab state that OpenUserProfileAction reads to decide
        // whether to open the recipient's profile instead of the sender's.
        Tab(
            selected = tab.intValue == 1,
            onClick = { tab.intValue = 1 },
            text = {
                Text(
                    "我发出的" + if (outgoing.value.isNotEmpty()) " (${outgoing.value.size})" else "",
                    fontSize = 14.sp,
                    fontWeight = if (tab.intValue == 1) FontWeight.SemiBold else FontWeight.Normal,
                )
            },
            selectedContentColor = orange,
            unselectedContentColor = textSecondary,
        )
    }
}
