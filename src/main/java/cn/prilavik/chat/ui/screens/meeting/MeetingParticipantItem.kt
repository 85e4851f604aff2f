/*
 * Renders one participant badge for a lazy-list position. The participant list, avatar map and
 * display options are held here, so each call needs only the index.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import cn.prilavik.chat.live.MeetingParticipant

class MeetingParticipantItem(
    private val items: List<MeetingParticipant>,
    private val avatars: Map<String, String>,
    private val avatarSize: Dp,
    private val compact: Boolean,
    private val canManage: Boolean,
    private val onMemberAction: (MeetingParticipant) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val p = items[index]
        MeetingMemberBadge(
            participant = p,
            avatarUrl = avatars[p.identity].orEmpty(),
            avatarSize = avatarSize,
            compact = compact,
            canManage = canManage,
            onMemberAction = onMemberAction,
        )
    }
}
