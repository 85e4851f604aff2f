/*
 * Draws one row of the contacts friend list, chosen by position from a list of ContactRow values.
 * The row at that index picks which composable is drawn: a section row, a letter header, a friend
 * row or the empty-friends hint. The matching callback is bound to that row's data, so callers
 * receive the Friend or Section itself rather than an index. The row is wrapped in a Box that
 * animates its placement, so rows slide when their positions in the list change.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.prilavik.chat.data.model.Friend

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.ContactFriendListItemContent(
    items: List<ContactRow>,
    index: Int,
    onAddFriend: () -> Unit,
    onFriendClick: (Friend) -> Unit,
    onSectionClick: (ContactRow.Section) -> Unit,
) {
    // The index must fall inside items; no bounds check is made here.
    val row = items[index]
    // A spring with stiffness 400f drives the placement motion, and Compose only animates
    // placement for items that were given keys.
    Box(
        modifier = Modifier.animateItemPlacement(animationSpec = spring(stiffness = 400f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The when covers every ContactRow case; a section row click toggles it through onSectionClick.
        when (row) {
            is ContactRow.Section -> ContactSectionRow(row) { onSectionClick(row) }
            is ContactRow.Letter -> ContactLetterHeader(row.letter)
            is ContactRow.Person -> FriendRow(row.friend) { onFriendClick(row.friend) }
            // Shown when the list has no friends. The label reads "No friends yet", and its action
            // button, labelled "Add friend", calls onAddFriend directly.
            ContactRow.FriendsEmpty -> ContactEmptyHint(
                Icons.Outlined.People,
                "还没有好友",
                "添加好友",
                onAddFriend,
            )
        }
    }
}
