package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.GroupNicknameReq
import cn.prilavik.chat.data.api.GroupShareReq
import cn.prilavik.chat.data.api.ReportReq
import cn.prilavik.chat.data.api.TransferOwnerReq
import cn.prilavik.chat.data.api.UpdateGroupReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.GroupMember
import cn.prilavik.chat.data.model.GroupShareResult
import java.util.UUID

class SocialRepository(private val api: ApiClient) {

    /** 举报请求：原因去空白；补充说明去空白后为空则不传。 */
    private fun reportRequest(reason: String, detail: String?): ReportReq =
        ReportReq(reason.trim(), detail?.trim()?.ifBlank { null })

    /**
     * The nickname is trimmed first, and the result is null when the response carries no member.
     */
    suspend fun updateGroupNickname(groupId: Long, userId: Long, nickname: String): GroupMember? =
        api.call { api.service.updateGroupNickname(groupId, userId, GroupNicknameReq(nickname.trim())) }.member
            ?.toModel()

    suspend fun transferGroupOwner(groupId: Long, userId: Long) {
        api.callUnit { api.service.transferGroupOwner(groupId, TransferOwnerReq(userId)) }
    }

    /** 修改群资料（头像去空白后为空则不传）。 */
    suspend fun updateGroup(
        groupId: Long,
        name: String? = null,
        notice: String? = null,
        description: String? = null,
        avatar: String? = null,
        searchable: Boolean? = null,
        allMuted: Boolean? = null,
        hideMembers: Boolean? = null,
        joinApproval: Boolean? = null,
        noticeImages: List<String>? = null,
    ): Group =
        api.call {
            // Name and description are trimmed but kept when blank, a blank avatar becomes null,
            // and the notice text is sent untrimmed.
            api.service.updateGroup(
                groupId,
                UpdateGroupReq(
                    name?.trim(),
                    avatar?.trim()?.ifBlank { null },
                    description?.trim(),
                    notice,
                    noticeImages,
                    searchable,
                    allMuted,
                    hideMembers,
                    joinApproval,
                ),
            )
        }.group?.toModel() ?: throw ApiException("INTERNAL", "修改群资料失败")

    /**
     * A response without a conversation raises an ApiException with code "INTERNAL" instead of
     * returning null.
     */
    suspend fun joinGroup(groupId: Long): Conversation =
        api.call { api.service.joinGroup(groupId) }.conversation?.toModel()
            ?: throw ApiException("INTERNAL", "加入群聊失败，请稍后重试")

    suspend fun shareGroup(groupId: Long, userIds: List<Long>): GroupShareResult =
        api.call {
            // A new random UUID string is generated on every call, so two calls, including a
            // repeat of the same share, never send the same value.
            api.service.shareGroup(
                groupId,
                GroupShareReq(userIds, UUID.randomUUID().toString()),
            )
        }.toModel()
}
