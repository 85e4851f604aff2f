package cn.prilavik.chat.ui.screens.notices

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation

// Pending join requests of the group, or null when there are none or loading fails.
internal suspend fun loadManagedRequests(
    group: Conversation,
    container: AppContainer,
): ManagedGroupRequests? {
    val groupId = group.groupId ?: return null
    // A failed load counts as an empty list, so the group is left out like one with no pending
    // requests.
    return runCatching {
        container.social.groupJoinRequests(groupId)
    }.getOrDefault(emptyList())
        .filter { it.status == "pending" }
        .takeIf { it.isNotEmpty() }
        ?.let { ManagedGroupRequests(groupId, group.title, it) }
}
