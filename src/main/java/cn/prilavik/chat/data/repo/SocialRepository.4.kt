package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.data.api.RemarkReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.CreateGroupResult
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.GroupDetail

/** 拉黑 / 备注 / 群 / 通话会议 仓库 */
class SocialRepository(private val api: ApiClient) {

    /** 取消拉黑 */
    suspend fun unblockUser(userId: Long) = api.callUnit { api.service.unblockUser(userId) }

    /** 修改备注 */
    suspend fun updateRemark(userId: Long, remark: String) =
        api.callUnit { api.service.updateRemark(userId, RemarkReq(remark.trim())) }

    /** 创建群 */
    @Throws(ApiException::class)
    suspend fun createGroup(
        name: String,
        memberIds: List<Long>,
        avatar: String? = null,
        description: String? = null,
        groupType: String? = null,
    ): CreateGroupResult {
        val d = api.call {
            api.service.createGroup(
                CreateGroupReq(
                    name.trim(),
                    memberIds,
                    avatar?.trim()?.ifBlank { null },
                    description?.trim()?.ifBlank { null },
                    groupType,
                ),
            )
        }
        val group = d.group?.toModel()
        val conv = d.conversation?.toModel()
        // Both the group and its conversation are required. If either is missing, the call fails
        // with INTERNAL even though the request succeeded.
        if (group == null || conv == null) throw ApiException("INTERNAL", "创建群聊失败")
        return CreateGroupResult(group, conv)
    }

    /** 我加入的群 */
    suspend fun myGroups(): List<Group> = api.call { api.service.myGroups() }.groups.orEmpty().map { it.toModel() }

    /** 群详情（含成员） */
    suspend fun groupDetail(groupId: Long): GroupDetail {
        val d = api.call { api.service.group(groupId) }
        // The upgrade info nested in the group wins over the top-level one, which is only a
        // fallback when the group carries none.
        val info = d.group?.upgradeInfo?.toModel() ?: d.upgradeInfo?.toModel()
        val group = d.group?.toModel() ?: throw ApiException("NOT_FOUND", "群聊不存在")
        // A missing member list is treated as empty, and members whose model maps to null are
        // dropped.
        val members = (d.members ?: emptyList()).mapNotNull { it.toModel() }
        // Copies only when upgrade info was found, so the group's own value stays otherwise.
        val groupWithUpgrade = if (info == null) group else group.copy(upgradeInfo = info)
        // Members count as hidden when the server says so, or when the group hides members and the
        // list came back empty.
        return GroupDetail(
            group = groupWithUpgrade,
            members = members,
            myRole = d.myRole.orEmpty(),
            membersHidden = d.membersHidden || (group.hideMembers && members.isEmpty()),
            memberStats = d.memberStats?.toModel(),
            activeMeeting = d.group?.activeMeeting?.toModel(),
            activeCall = d.group?.activeCall?.toModel(),
        )
    }

}
