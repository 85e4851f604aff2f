/*
 * Holds one group's id and name together with its pending join requests.
 */
package cn.prilavik.chat.ui.screens.notices

import cn.prilavik.chat.data.model.GroupJoinRequest

internal data class ManagedGroupRequests(
    val groupId: Long,
    val groupName: String,
    val requests: List<GroupJoinRequest>,
)
