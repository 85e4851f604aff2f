/*
 * Renders the group list header, passing it only the number of groups and the create-group
 * callback.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.prilavik.chat.data.model.Conversation

@Composable
internal fun LazyItemScope.ContactGroupListHeaderItem(
    groups: List<Conversation>,
    onCreateGroup: () -> Unit,
) {
    // Only groups.size reaches the header, so an empty list shows a count of 0 and the group
    // contents are never read.
    GroupListHeader(
        groupCount = groups.size,
        onCreateGroup = onCreateGroup,
    )
}
