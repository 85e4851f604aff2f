package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.State
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupSearchInfo
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

/** Group-row click handler — members, or users with a conversation for the group, open its info page; others get the apply page. */
internal class GroupClick(
    private val group: GroupSearchInfo,
    private val nav: Navigator,
    private val conversations: State<List<Conversation>>,
) : () -> Unit {
    override fun invoke() {
        // Reads the list at click time, so conversations added after the row was built still
        // count; only group conversations match.
        val conv = conversations.value.firstOrNull { it.isGroup && it.groupId == group.id }
        // A matching conversation alone opens the info page; conv id is null when membership alone
        // qualifies.
        if (group.isMember || conv != null) nav.push(Route.GroupInfo(group.id, conv?.id))
        else nav.push(
            Route.GroupApply(
                group.id,
                group.name,
                group.prettyId,
                group.memberCount,
                group.requestPending,
            ),
        )
    }
}
